/* Plain stand-in for the ads SDK's task queue (outside SDK): runs a task after delaySeconds. */
package app.ads.core.task;

import android.os.Handler;
import android.os.Looper;

public final class SubmitQueue {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private SubmitQueue() {
    }

    public static void schedule(int delaySeconds, Runnable task) {
        handler.postDelayed(task, delaySeconds * 1000L);
    }
}
