/* Stand-in for the start-up tracing tool (outside SDK): logs each section's time since start. */
package app.client.vpn.sdkinit.connect.trace.startup;

import android.os.SystemClock;
import android.util.Log;

public final class StartupTracer {
    private static long startTime;

    private StartupTracer() {
    }

    public static void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public static void trace(String section) {
        Log.i("startup", section + " +" + (SystemClock.elapsedRealtime() - startTime) + "ms");
    }
}
