/*
 * Shared markers and settings for the semaphore code. RESUMED and CANCELLED are slot markers that
 * SemaphoreSegment compares by identity, and SEGMENT_SIZE sets how many slots each segment holds.
 * The factory functions build a SemaphoreImpl from a permit count and an already-acquired count.
 */
package kotlinx.coroutines.semaphore;

import kotlinx.coroutines.internal.Symbol;
import kotlinx.coroutines.internal.SystemPropsKt;

public final class SemaphoreConstants {
    public static final Symbol RESUMED = new Symbol("RESUMED");
    public static final Symbol CANCELLED = new Symbol("CANCELLED");

    public static final Symbol cancelled() {
        return CANCELLED;
    }

    public static final Symbol resumed() {
        return RESUMED;
    }
    /**
     * Read from the system property kotlinx.coroutines.semaphore.segmentSize and 16 when it is
     * unset; the mask 12 makes the helper use its own defaults in place of the two zero arguments.
     */
    public final static int SEGMENT_SIZE = SystemPropsKt.systemProp$default("kotlinx.coroutines.semaphore.segmentSize", 16, 0, 0, 12, null);

    public static final int segmentSize() {
        return SEGMENT_SIZE;
    }

    public static final PermitSemaphore newSemaphore(int permits, int acquiredPermits) {
        return new SemaphoreImpl(permits, acquiredPermits);
    }

    // Default-argument variant: bit 2 of the mask means acquiredPermits was not given.
    public static PermitSemaphore createSemaphore(int permits, int acquiredPermits, int switchingField, Object thisObject) {
        // Example: createSemaphore(3, 5, 2, null) makes 3 permits with 0 acquired; with a mask of
        // 0 the 5 is kept.
        if ((switchingField & 2) != 0) {
            acquiredPermits = 0;
        }
        return newSemaphore(permits, acquiredPermits);
    }

}
