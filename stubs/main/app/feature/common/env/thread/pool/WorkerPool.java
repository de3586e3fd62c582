/* Stand-in for the feature framework's task pool (outside SDK). */
package app.feature.common.env.thread.pool;

import android.os.Handler;
import android.os.Looper;

public final class WorkerPool {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WorkerPool() {
    }

    /** Runs task on the main thread after delayMillis. */
    public static void postMainTask(long delayMillis, Runnable task) {
        mainHandler.postDelayed(task, delayMillis);
    }
}
