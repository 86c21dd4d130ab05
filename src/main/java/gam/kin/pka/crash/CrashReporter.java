/*
 * Sets up crash reporting. install fills AppInfo from the package and the device, then starts a
 * background thread that waits three seconds, uploads trace files left by earlier crashes and
 * makes CrashLogHandler the default handler, wrapping the handler that was there before. Each .trc
 * file in the files directory is sent to the server in chunks of about 500 characters and then
 * deleted. The list of trace files is read once and cached in a static field.
 */
package gam.kin.pka.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.cardgame.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.net.URLEncoder;

public final class CrashReporter {

    public static void install(final Context context) {
        try {
            if (context == null) { AppUtils.logDebug("EH_R", "ctx"); return; }
            PackageManager pm = context.getPackageManager();

            if (pm == null) { AppUtils.logDebug("EH_R", "pm"); return; }

            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

                if (pi == null) { AppUtils.logDebug("EH_R", "pi"); return; }

                AppInfo.versionName = pi.versionName;
                AppInfo.packageName = pi.packageName;
                AppInfo.filesDir = context.getFilesDir().toString();
                AppInfo.model = Build.MODEL;
                AppInfo.osRelease = Build.VERSION.RELEASE;
            }
            catch (Throwable ex) {
                // If the package lookup fails, AppInfo keeps its earlier values and the upload
                // thread still starts.
                AppUtils.logDebug("EH_R1", ex.getMessage());
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try { Thread.sleep(3000); } catch (InterruptedException ex) { }

                        uploadPendingTraces();
                        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

                        // The instanceof check stops repeated install calls from wrapping a
                        // CrashLogHandler inside another one.
                        if (!(previous instanceof CrashLogHandler))
                            Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(previous));
                    }
                    catch (Throwable ex) { AppUtils.logDebug("EH_SSTr", ex.getMessage()); }
                }
            }).start();
        }
        catch (Throwable ex) {
            AppUtils.logDebug("EH_R2", ex.getMessage());
        }
    }

    private static void uploadTrace(String file, String trace) {
        try {
            // The server gets the file name without ".trc" as a1, so "0305020709.trc" is sent as
            // a1=0305020709. It gets the trace as a2, with angle brackets removed and URL-encoded
            // as UTF-8.
            AppUtils.fetchServer("trace.aspx?a0=trace&a1=" + file.replace(".trc", "") + "&a2=" + URLEncoder.encode(trace
                    .replace("<", "")
                    .replace(">", ""), "UTF-8"));
        }
        catch (Throwable ex) {
            AppUtils.logDebug("EH_SR", ex.getMessage());
        }
    }

    private static String[] traceFiles;

    private static String[] listTraceFiles() {
        try {
            // After the first successful listing the cached array is returned even if some of its
            // files have since been deleted. uploadPendingTraces skips names that no longer exist.
            if (traceFiles != null) return traceFiles;
            File d = new File(AppInfo.filesDir);

            // Creates the directory if it is missing. File.list returns null when the directory
            // cannot be read, and callers treat null as nothing to upload.
            d.mkdir();
            traceFiles = d.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".trc");
                }
            });

            return traceFiles;
        }
        catch (Throwable ex) { AppUtils.logDebug("EH_SFS", ex.getMessage()); }

        return null;
    }

    private static void uploadPendingTraces() {
        try {
            if (!AppUtils.isNetworkAvailable()) return;

            String[] fileNames = listTraceFiles();

            if (fileNames == null) return;

            for (int i = 0; i < fileNames.length; i++) {
                String fn = AppInfo.filesDir + "/" + fileNames[i];
                File f = new File(fn);

                if (!f.exists()) continue;

                BufferedReader br = new BufferedReader(new FileReader(fn));
                StringBuilder sb = new StringBuilder();
                String line;
                // The flag is reset for each file, so each trace keeps its own first Unknown
                // Source frame.
                boolean unknownSourceKept = false;

                for (;;) {
                    line = br.readLine();

                    if (line == null) {
                        if (sb.length() > 0) uploadTrace(fileNames[i], sb.toString());
                        br.close();

                        try { f.delete(); } catch (Throwable ex) { }
                        break;
                    }

                    // The limit does not count the separator. For example, a 480-character chunk
                    // and a 30-character line give 510, so the 480 characters are sent and the
                    // line starts the next chunk after a CRLF, even if it is an Unknown Source
                    // line.
                    if (sb.length() + line.length() > 500) {
                        uploadTrace(fileNames[i], sb.toString());
                        sb = new StringBuilder();
                        sb.append("\r\n");
                    }
                    else if (line.indexOf("Unknown Source") > 0) {
                        /* keep only the first obfuscated frame */
                        if (!unknownSourceKept) {
                            unknownSourceKept = true;
                            sb.append("\r\n");
                            sb.append(line);
                        }

                        continue;
                    }
                    else sb.append("\r\n");

                    sb.append(line);
                }
            }
        }
        catch (Throwable ex) {
            // On any failure every listed trace file is deleted, so a file that cannot be read or
            // sent is not tried again on the next start.
            AppUtils.logDebug("EH_SS", ex.getMessage());
            ex.printStackTrace();

            try {
                String[] fileNames = listTraceFiles();

                if (fileNames != null)
                    for (String fn : fileNames)
                        (new File(AppInfo.filesDir + "/" + fn)).delete();
            }
            catch (Throwable ex1) { ex1.printStackTrace(); }
        }
    }
}
