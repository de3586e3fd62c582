package kotlinx.coroutines.semaphore;

import kotlin.Unit;

import kotlinx.coroutines.HandlerBase;

/**
 * Cancellation callback for the slot at index in segment; the cause passed in is ignored.
 */
public final class CancelSemaphoreAcquisitionHandler extends HandlerBase {
    public final SemaphoreImpl semaphore;
    public final SemaphoreSegment segment;
    public final int index;

    public CancelSemaphoreAcquisitionHandler(SemaphoreImpl semaphore, SemaphoreSegment segment, int index) {
        this.semaphore = semaphore;
        this.segment = segment;
        this.index = index;
    }

    @Override
    public void handle(Throwable it) {
        // Increment the number of available permits first.
        if(semaphore.incrementPermits() >= 0){
            // Only a negative result goes on to touch the slot.
            return;
        } else {
            // Try to cancel the slot.
            if(segment.markCancelled(index)){
                // The cell has been successfully marked as cancelled.
                return;
            } else{
                // The cell was already resumed.
                semaphore.resumeNext();
            }
        }


    }

    @Override
    public Object invoke(Object o) {
        // The argument must be a Throwable or null; any other type throws ClassCastException.
        handle((Throwable) o);
        return Unit.INSTANCE;
    }

    @Override
    public String toString() {
        return "CancelSemaphoreAcquisitionHandler[" + semaphore + ", " + segment + ", " + index + "]";
    }
}
