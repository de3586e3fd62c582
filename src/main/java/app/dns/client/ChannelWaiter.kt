/*
 * register only queues the channel and wakes the selector, because SelectableChannel.register
 * blocks while another thread is inside select. After each wakeup the worker thread performs the
 * queued registrations, then calls each ready key's listener on its own thread. await turns one
 * registration into a suspension and clears the key's interest set once it fires. stop ends the
 * loop through the given scope.
 */
package app.dns.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.nio.channels.ClosedChannelException
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import kotlin.coroutines.resume

/**
 * One selector thread for the DNS client's non-blocking channels: a registered channel calls its
 * listener each time it is ready, and [await] suspends until a channel is ready once.
 */
class ChannelWaiter {
    private val selector = Selector.open()
    /**
     * Each channel is paired with its interest ops and its listener, and the listener becomes the
     * key's attachment.
     */
    private val pending = ConcurrentLinkedQueue<Pair<SelectableChannel, Pair<Int, (SelectionKey) -> Unit>>>()

    @Volatile
    private var running = true

    /**
     * The thread is a daemon, so it never keeps the process alive; an exception from select ends
     * the loop, and the selector is then closed.
     */
    private val worker = thread(name = "ChannelWaiter", isDaemon = true) {
        while (running) {
            try {
                selector.select()
            } catch (e: Exception) {
                break
            }
            while (true) {
                // A channel queued again while already registered gets its interest ops and
                // listener replaced, since register on a registered channel updates the existing
                // key.
                val (channel, interest) = pending.poll() ?: break
                try {
                    channel.register(selector, interest.first, interest.second)
                } catch (e: ClosedChannelException) {
                    // A channel closed before its turn has nothing left to wait for.
                }
            }
            val iterator = selector.selectedKeys().iterator()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // The key is removed before its listener runs, so it is reported again only when a
                // later select finds it ready.
                iterator.remove()
                @Suppress("UNCHECKED_CAST")
                (key.attachment() as (SelectionKey) -> Unit)(key)
            }
        }
        selector.close()
    }

    fun register(channel: SelectableChannel, ops: Int, listener: (SelectionKey) -> Unit) {
        pending.add(channel to (ops to listener))
        selector.wakeup()
    }

    suspend fun await(channel: SelectableChannel, ops: Int) = suspendCancellableCoroutine<Unit> { continuation ->
        register(channel, ops) { key ->
            if (key.isValid) key.interestOps(0)
            // isActive skips a continuation that was cancelled or already resumed.
            if (continuation.isActive) continuation.resume(Unit)
        }
    }

    /** Same as [await], under the name the read path uses. */
    suspend fun awaitReady(channel: SelectableChannel, ops: Int) = await(channel, ops)

    /**
     * Returns the launched job at once; the worker's join waits inside the scope, and the selector
     * closes on the worker thread after its loop ends.
     */
    fun stop(scope: CoroutineScope): Job = scope.launch {
        running = false
        selector.wakeup()
        worker.join()
    }
}
