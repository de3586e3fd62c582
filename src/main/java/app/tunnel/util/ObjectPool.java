/*
 * Pools reusable objects in a lock-free queue; subclasses supply create(). acquire never blocks:
 * when the queue is empty it creates a fresh object. release accepts any non-null object with no
 * size cap.
 */
package app.tunnel.util;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;

public abstract class ObjectPool<T> {
    public ScheduledExecutorService executor;
    public ConcurrentLinkedQueue<T> pool;

    /**
     * create() runs during this constructor, before subclass fields are initialised, so it must
     * not rely on them.
     */
    public ObjectPool(int initialSize) {
        this.prefill(initialSize);
    }

    public final void prefill(int initialSize) {
        // Replaces the queue, so calling prefill again discards any objects already pooled.
        this.pool = new ConcurrentLinkedQueue<>();

        for(int i = 0; i < initialSize; ++i) {
            T item = this.create();
            this.pool.add(item);
        }

    }

    public abstract T create();

    public T acquire() {
        T object = (T) this.pool.poll();
        return object != null ? object : this.create();
    }

    public void release(T object) {
        if (object == null) {
            return;
        }
        this.pool.offer(object);
    }

    /** Drops every pooled object. */
    public void clear() {
        this.pool.clear();
    }

    /**
     * Does nothing while executor is null.
     */
    public void shutdown() {
        ScheduledExecutorService service = this.executor;
        if (service != null) {
            service.shutdown();
        }

    }
}
