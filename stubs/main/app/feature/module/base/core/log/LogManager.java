/*
 * Stand-in for the feature framework's log manager (outside SDK). Lines go to Android's log and,
 * once init has run, to every configured printer at or above the configured level.
 */
package app.feature.module.base.core.log;

import android.util.Log;

public final class LogManager {
    private static volatile LogConfig config;

    private LogManager() {
    }

    public static void init(LogConfig logConfig) {
        config = logConfig;
    }

    public static void println(int priority, String tag, String message, Throwable throwable) {
        Log.println(priority + 1, tag, throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable));
        LogConfig current = config;
        if (current == null || priority < current.level) {
            return;
        }
        for (LogConfig.Printer printer : current.printers) {
            printer.println(priority, tag, message, throwable);
        }
    }
}
