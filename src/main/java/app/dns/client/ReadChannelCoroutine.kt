package app.dns.client

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

class ReadChannelCoroutine(
    private val channel: SocketChannel,
    private val owner: Dns2Socks5Client,
    private val buffer: ByteBuffer,
) : suspend () -> Unit {
    /**
     * Only waits for read readiness; the channel and buffer are not touched here.
     */
    override suspend fun invoke() {
        // Suspends until the channel is ready for reading (interest op 1)
        Dns2Socks5Client.getWaiter(owner).awaitReady(channel, 1)
    }
}
