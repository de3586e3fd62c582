/*
 * Hands out reusable 776-byte heap buffers from an ObjectPool constructed with 10. Each buffer is
 * cleared when it is borrowed and again when it is released. The atomic activeCount goes up on
 * every borrow and down on every non-null release, and both steps log the new count under the
 * bufferPool tag.
 */
package app.dns.client;

import app.tunnel.util.DebugLog;
import app.tunnel.util.ObjectPool;

import kotlin.jvm.functions.Function0;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class BufferPool extends ObjectPool<ByteBuffer> {

    public final AtomicInteger activeCount = new AtomicInteger(0);

    public BufferPool() {
        super(10);
    }

    public ByteBuffer borrow() {
        ByteBuffer buffer = super.acquire();
        ((Buffer) buffer).clear();
        int size = activeCount.incrementAndGet();

        DebugLog.logMessage("bufferPool", new Function0() {
            @Override
            public Object invoke() {
                return BufferPool.this.hashCode() + " borrow -> buffer size=" + size;
            }
        });
        return buffer;
    }

    @Override
    public ByteBuffer create() {
        return ByteBuffer.allocate(776);
    }

    @Override
    public void release(ByteBuffer buffer) {
        // A null buffer returns early, so it neither lowers activeCount nor goes back to the pool.
        if (buffer == null) {
            return;
        }
        ((Buffer) buffer).clear();
        int size = activeCount.decrementAndGet();

        DebugLog.logMessage("bufferPool", new Function0() {
            @Override
            public Object invoke() {
                return BufferPool.this.hashCode() + " return -> buffer size=" + size;
            }
        });
        super.release(buffer);
    }
}
