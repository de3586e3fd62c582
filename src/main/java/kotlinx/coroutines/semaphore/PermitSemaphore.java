/*
 * Contract for a permit-counting semaphore: acquire may suspend through its Continuation, release
 * gives a permit back, and availablePermits reports the current count.
 */
package kotlinx.coroutines.semaphore;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface PermitSemaphore {
    Object acquire(Continuation<? super Unit> completion);

    void release();

    int availablePermits();
}
