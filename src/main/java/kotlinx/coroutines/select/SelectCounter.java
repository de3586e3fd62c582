/*
 * Holds a counter that starts at 1; the field is volatile, so a write is seen by other threads.
 */
package kotlinx.coroutines.select;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

public final class SelectCounter {
    public volatile long number = 1;

    static {
        AtomicLongFieldUpdater.newUpdater(SelectCounter.class, "number");
    }
}
