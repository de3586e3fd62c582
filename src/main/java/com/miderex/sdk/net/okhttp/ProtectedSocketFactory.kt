/*
 * Creates ProtectedSocket instances, either directly with a chosen protect mode or through a
 * SocketFactory that HTTP clients can be given. Every factory overload builds its socket with
 * protectAll true. The overloads that take a local address bind that side first and then connect,
 * so each one returns an already connected socket, as the SocketFactory contract expects.
 */
package com.miderex.sdk.net.okhttp

import app.device.info.ProtectedSocket
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/** Hands out [ProtectedSocket]s, which stay out of the tunnel, for the SDK's own connections. */
object ProtectedSocketFactory {

    fun createSocket(protectAll: Boolean): Socket = ProtectedSocket(protectAll)

    /** For OkHttp: sockets protected only for the hosts the protected DNS resolved. */
    val factory: SocketFactory = object : SocketFactory() {
        // The no-argument form returns an unconnected socket, which the client connects itself.
        override fun createSocket(): Socket = ProtectedSocket(true)

        override fun createSocket(host: String, port: Int): Socket =
            ProtectedSocket(true).apply { connect(java.net.InetSocketAddress(host, port)) }

        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            ProtectedSocket(true).apply {
                bind(java.net.InetSocketAddress(localHost, localPort))
                connect(java.net.InetSocketAddress(host, port))
            }

        override fun createSocket(host: InetAddress, port: Int): Socket =
            ProtectedSocket(true).apply { connect(java.net.InetSocketAddress(host, port)) }

        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            ProtectedSocket(true).apply {
                bind(java.net.InetSocketAddress(localAddress, localPort))
                connect(java.net.InetSocketAddress(address, port))
            }
    }
}
