/*
 * Writes a crash report file for an uncaught exception and then passes the exception on to the
 * handler that was installed before it. The file goes into AppInfo.filesDir, is named from the
 * current time, and holds three header lines (device and OS release, package and version, user id)
 * followed by the stack trace with CRLF line ends. A failure while writing is printed and
 * swallowed, so the previous handler is still called.
 */
package gam.kin.pka.crash;

import app.cardgame.AppUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

final class CrashLogHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashLogHandler(Thread.UncaughtExceptionHandler handler) {
        previousHandler = handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();

        exception.printStackTrace(new PrintWriter(stackTrace));

        try {
            Calendar ca = Calendar.getInstance();
            int m = ca.get(Calendar.MONTH) + 1;
            int d = ca.get(Calendar.DATE);
            int h = ca.get(Calendar.HOUR);
            int mm = ca.get(Calendar.MINUTE);
            int s = ca.get(Calendar.SECOND);

            // Month, day, hour, minute and second are each padded to two digits. Calendar.HOUR is
            // the 12-hour field, so 5 March 14:07:09 gives "0305020709".
            String fileName = ((m < 10) ? "0" : "") + m + ((d < 10) ? "0" : "") + d + ((h < 10) ? "0" : "") + h + ((mm < 10) ? "0" : "") + mm + ((s < 10) ? "0" : "") + s;
            BufferedWriter bw = new BufferedWriter(new FileWriter(AppInfo.filesDir + "/" +fileName+ ".trc"));

            bw.write(AppInfo.model + ", android " + AppInfo.osRelease + "\r\n");
            bw.write(AppInfo.packageName + ", v " + AppInfo.versionName + "\r\n");
            bw.write(AppUtils.userId + AppUtils.userSuffix + "\r\n");
            bw.write(stackTrace.toString().replace("\n","\r\n"));
            bw.flush();
            bw.close();
        }
        catch (Throwable ex) { ex.printStackTrace(); }

        previousHandler.uncaughtException(thread, exception);
    }
}
