/*
 * Five package-wide static strings that start empty, so a trace written before they are filled
 * shows blank fields rather than null.
 */
package gam.kin.pka.crash;

/**
 * Device and package facts that CrashReporter fills at start and CrashLogHandler writes into each
 * trace.
 */
final class AppInfo {
    static String versionName = "";
    static String packageName = "";
    static String filesDir = "";
    static String model = "";
    static String osRelease = "";
}
