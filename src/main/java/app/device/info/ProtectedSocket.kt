/*
 * Provides a Socket that binds itself to the device's non-VPN networks before it connects, so its
 * traffic bypasses the tunnel. Both connect overloads run the protection step first and then the
 * normal connect. With protectAll false every socket is bound; otherwise only endpoints whose host
 * string is in the CacheKeys list are bound. Binding blocks the calling thread, up to a time
 * limit.
 */
package app.device.info

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.memory.data.DeviceInfo
import app.tunnel.util.DebugLog
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException

class ProtectedSocket : Socket {
  /**
   * Defaults to true, so a socket built by any constructor other than the Boolean one is bound
   * only for listed hosts.
   */
  @JvmField
  var protectAll: Boolean = true

  constructor() : super()

  constructor(protectAll: Boolean) : super() {
    this.protectAll = protectAll
  }

  constructor(host: String, port: Int) : super(host, port)

  constructor(address: InetAddress, port: Int) : super(address, port)

  constructor(address: InetAddress, port: Int, clientAddress: InetAddress, clientPort: Int) :
    super(address, port, clientAddress, clientPort)

  constructor(host: String, port: Int, clientAddress: InetAddress, clientPort: Int) :
    super(host, port, clientAddress, clientPort)

  /**
   * Protection must come before super.connect, because binding is done on the unconnected socket.
   */
  override fun connect(endpoint: SocketAddress?) {
    protectSocket(this, endpoint)
    super.connect(endpoint)
  }

  override fun connect(endpoint: SocketAddress?, timeout: Int) {
    protectSocket(this, endpoint)
    super.connect(endpoint, timeout)
  }

  private fun protectSocket(socket: Socket, endpoint: SocketAddress?): Socket {
    // A connected socket is returned unchanged, so a second connect attempt does not bind again.
    if (socket.isConnected) return socket
    if (!protectAll) {
      protectInternal(socket, endpoint)
      return socket
    }

    // Only whitelisted hosts are protected when protectAll is set
    val list = CacheKeys.INSTANCE.getKeys()
    val inetAddress = endpoint as? InetSocketAddress
    // The host string is compared as written, not the resolved address; for a null or
    // non-InetSocketAddress endpoint the compared value is null.
    if (inetAddress?.hostString in list) {
      DebugLog.logMessage("protected") { "endpoint hostString=${inetAddress?.hostString} in whiteList" }
      protectInternal(socket, endpoint)
    }
    return socket
  }

  // Binds the socket to the non-VPN networks so its traffic bypasses the tunnel
  private fun protectInternal(socket: Socket, endpoint: SocketAddress?) {
    // The connect waits for the binding, so the socket is bound before it connects. Binding is capped
    // at 3 seconds, after which the socket connects unbound.
    runBlocking {
      // If the timeout expires, withTimeoutOrNull returns null, which is ignored.
      withTimeoutOrNull(3_000L) {
        val connectivityManager: ConnectivityManager? = DeviceInfo.getInstance().connectivityManager

        // A null ConnectivityManager leaves internal null, which leads to the exception below.
        val internal = connectivityManager?.allNetworks?.filterNot {
          it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        if (internal != null) {
          DebugLog.logMessage("protected") { "get all available networks=${internal.joinToString(separator = " ") { it.toString() }}" }
        }
        // An empty list becomes null, so no networks and no manager both throw the same way.
        val available = internal?.emptyToNull()
        if (available == null) {
          DebugLog.logMessage("protected") { "no available network" }
          // The connect then fails with it.
          throw SocketException("no available network")
        }
        available.forEach {
          try {
            // Skips only this network; the loop goes on with the next one.
            if (socket.isClosed) return@forEach
            it?.bindSocket(socket)
          } catch (e: Exception) {
            DebugLog.logMessageWithError("protected", { "${(endpoint as? InetSocketAddress)?.hostString} failed to bind" }, e)
          }
        }
      }
    }
  }

  /**
   * A network whose capabilities are null counts as lacking the transport, so it is kept as
   * non-VPN.
   */
  private fun Network.hasTransport(transportType: Int): Boolean {
    val connectivityManager: ConnectivityManager? = DeviceInfo.getInstance().connectivityManager
    val capabilities = connectivityManager?.getNetworkCapabilities(this)
    return capabilities?.hasTransport(transportType) == true
  }

  /**
   * For example, an empty list yields null, while a list with one network is returned unchanged.
   */
  private fun <T> List<T>.emptyToNull() = ifEmpty { null }
}
