/* Test helper: a download of a known size through the app's local SOCKS5 port, where tun2socks hands an app's traffic to the proxy on a device. */
package host

import app.tunnel.config.TunnelPaths
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

object Download {
    /** Serves [size] bytes on this machine and fetches them through the proxy (which may still be starting); returns the bytes that arrived. */
    fun throughProxy(size: Int): Int {
        // Loopback only and a backlog of 1, because the only connection expected is the one the
        // proxy relays.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread { server.accept().use { it.getOutputStream().write(ByteArray(size)) } }
            val socks = InetSocketAddress(TunnelPaths.instance.localSocks5Address, TunnelPaths.instance.localSocks5Port)
            // Up to 30 attempts 100 ms apart, about 3 s, while the proxy may still be starting; a
            // failed connect is caught by runCatching, and the first success returns from
            // throughProxy.
            repeat(30) {
                runCatching { Socket(Proxy(Proxy.Type.SOCKS, socks)).apply { connect(server.localSocketAddress) } }
                    .onSuccess { socket -> return socket.use { it.getInputStream().readBytes().size } }
                Thread.sleep(100)
            }
            error("the proxy does not accept connections")
        }
    }
}
