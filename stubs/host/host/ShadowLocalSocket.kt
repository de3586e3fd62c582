/*
 * Host stand-in (Robolectric shadows of android.net.LocalSocket and LocalServerSocket): Android's
 * Unix-domain sockets over the JDK's (SocketChannel on a UnixDomainSocketAddress). A server is
 * bound through a LocalSocket and then wrapped by a LocalServerSocket on its descriptor, as the
 * app does. The JDK can't pass descriptors over a socket: those set for sending are dropped here
 * and none are received.
 */
package host

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.FileDescriptor
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

/**
 * A LocalSocket's descriptor here stands for no open file, only keying its bound server channel;
 * on Android it is the socket's own.
 */
@Implements(LocalSocket::class)
class ShadowLocalSocket {
    var channel: SocketChannel? = null
    private var bound: ServerSocketChannel? = null
    private val descriptor = FileDescriptor()

    @Implementation
    fun bind(address: LocalSocketAddress) {
        // Namespace is ignored, the name used as a file path; a name-only address is abstract on
        // Android.
        bound = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(address.name))
        servers[descriptor] = bound!!
    }

    @Implementation
    fun connect(address: LocalSocketAddress) {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(address.name))
    }

    @Implementation
    fun getInputStream(): InputStream = Channels.newInputStream(channel ?: throw IOException("not connected"))

    @Implementation
    fun getOutputStream(): OutputStream = Channels.newOutputStream(channel ?: throw IOException("not connected"))

    @Implementation
    fun getFileDescriptor(): FileDescriptor = descriptor

    @Implementation
    fun setFileDescriptorsForSend(fds: Array<FileDescriptor>?) {
    }

    @Implementation
    fun getAncillaryFileDescriptors(): Array<FileDescriptor>? = null

    @Implementation
    fun close() {
        channel?.close()
        bound?.close()
        servers.remove(descriptor)
    }

    companion object {
        val servers = ConcurrentHashMap<FileDescriptor, ServerSocketChannel>()
    }
}

@Implements(LocalServerSocket::class)
class ShadowLocalServerSocket {
    private var server: ServerSocketChannel? = null

    @Implementation
    fun __constructor__(fd: FileDescriptor) {
        server = ShadowLocalSocket.servers[fd] ?: throw IOException("EBADF: not a bound socket")
    }

    @Implementation
    fun accept(): LocalSocket {
        val accepted = (server ?: throw IOException("EBADF")).accept()
        return LocalSocket().also { Shadow.extract<ShadowLocalSocket>(it).channel = accepted }
    }

    @Implementation
    fun close() {
        server?.close()
    }
}
