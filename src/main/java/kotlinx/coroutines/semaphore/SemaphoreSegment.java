/*
 * A fixed-size block of semaphore slots, linked to its predecessor through SegmentBase. Each slot
 * is an atomic reference. markCancelled swaps in the CANCELLED marker and counts the cancellation;
 * once every slot has been cancelled, the segment removes itself and isRemoved reports true.
 */
package kotlinx.coroutines.semaphore;

import kotlinx.coroutines.internal.SegmentBase;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SemaphoreSegment extends SegmentBase<SemaphoreSegment> {
    public final static AtomicIntegerFieldUpdater CANCELLED_SLOTS_UPDATER = AtomicIntegerFieldUpdater.newUpdater(SemaphoreSegment.class, "cancelledSlots");
    /**
     * Its length is segmentSize(), so valid indexes run from 0 to SEGMENT_SIZE minus one.
     */
    public AtomicReferenceArray slots = new AtomicReferenceArray<>(SemaphoreConstants.segmentSize());
    /**
     * Changed only through CANCELLED_SLOTS_UPDATER, so concurrent cancellations are each counted
     * once.
     */
    public volatile int cancelledSlots;

    public SemaphoreSegment(long id, SemaphoreSegment prev) {
        super(id, prev);
        this.cancelledSlots = 0;
    }

    public final boolean markCancelled(int index) {
        final var cancelled = SemaphoreConstants.cancelled();

        // getAndSet returns the old value: true means the slot had not been resumed and the waiter
        // is now cancelled, while false means a resume got there first.
        boolean cancelledCell = slots.getAndSet(index, cancelled) != SemaphoreConstants.resumed();
        // The count rises even when the slot was already resumed; with the default 16 slots, the
        // sixteenth call triggers removal.
        boolean segmentIsRemoved = CANCELLED_SLOTS_UPDATER.incrementAndGet(this) == SemaphoreConstants.segmentSize();
        if(segmentIsRemoved){
            removeSegment();
        }
        return cancelledCell;
    }

    @Override
    public boolean isRemoved() {
        // Matches the removal condition in markCancelled, so it turns true at the same moment.
        return this.cancelledSlots == SemaphoreConstants.segmentSize();
    }

    @Override
    public String toString() {

        return "SemaphoreSegment[id=" + getId() + ", hashCode=" + hashCode() + ']';
    }
}
