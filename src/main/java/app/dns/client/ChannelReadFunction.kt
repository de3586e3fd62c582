/*
 * Exposes a socket channel's read as a function that fills the given buffer and returns read's
 * byte count, or -1 at end of stream.
 */
package app.dns.client

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

class ChannelReadFunction(
    private val channel: SocketChannel,
) : Function1<ByteBuffer, Int> {
    override fun invoke(p1: ByteBuffer): Int = channel.read(p1)
}
