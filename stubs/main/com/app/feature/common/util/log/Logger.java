/* Stand-in for the feature SDK's logger (outside SDK). */
package com.app.feature.common.util.log;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
