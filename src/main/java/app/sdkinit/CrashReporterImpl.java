/*
 * Crash reporter handed to the network module by InitHelper.initNetwork; every overload only
 * writes a log line through LogHelper and nothing is rethrown.
 */
package app.sdkinit;

import app.prefs.LogHelper;

import com.heflash.feature.network.publish.config.CrashReporter;

public final class CrashReporterImpl implements CrashReporter {

    @Override
    public void report(Throwable throwable) {
        LogHelper.logMessage("on error=" + throwable);
    }

    @Override
    public void report(Throwable throwable, String desc) {
        // For example, an exception e with desc "timeout" logs "on error=", then e's toString,
        // then " desc=timeout".
        LogHelper.logMessage("on error=" + throwable + " desc=" + desc);
    }

    @Override
    public void report(String desc) {
        LogHelper.logMessage("on error, desc=" + desc);
    }
}
