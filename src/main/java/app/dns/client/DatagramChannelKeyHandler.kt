/*
 * Adapts a selector key callback: any event on the key hands this datagram channel to the client's
 * packet handler.
 */
package app.dns.client

import java.net.SocketAddress
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey

private class DatagramChannelKeyHandler(
    private val channel: DatagramChannel,
    private val client: Dns2Socks5Client,
    address: SocketAddress,
) : (SelectionKey) -> Unit {
    override operator fun invoke(key: SelectionKey) {
        client.handlePacket(channel)
    }
}
