/*
 * The address field is built once per instance and reused by both wire forms. The UDP path
 * prefixes each query with a three-byte header and the field, and strips the same header from the
 * answer in place. The TCP path sends the greeting, the CONNECT and the query in one buffer;
 * readTcpResponse then consumes the two replies and the answer in order through the caller's
 * non-blocking read and wait callbacks.
 */
package app.dns.client

import java.io.EOFException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * The upstream DNS server, reached through the local SOCKS5 proxy: wraps a DNS query into a
 * SOCKS5 UDP datagram or into a SOCKS5 CONNECT followed by the length-prefixed TCP form, and
 * unwraps the answers.
 */
class DnsServer(val host: String = "8.8.4.4", val port: Int = 53) {

    /** SOCKS5 address field (type, address, port) of the server. */
    private val addressField: ByteArray = run {
        val literal = if (host.matches(Regex("[0-9.]+|.*:.*"))) runCatching { InetAddress.getByName(host) }.getOrNull() else null
        val head = when (literal) {
            is Inet4Address -> byteArrayOf(1) + literal.address
            is Inet6Address -> byteArrayOf(4) + literal.address
            else -> byteArrayOf(3, host.length.toByte()) + host.toByteArray()
        }
        // The port goes high byte first: 53 gives 0x00 0x35.
        head + byteArrayOf((port shr 8).toByte(), port.toByte())
    }

    fun wrapUdpRequest(request: ByteBuffer): ByteBuffer {
        // The header bytes are reserved 0, 0 and fragment 0; putting request moves its position to
        // its limit.
        val wrapped = ByteBuffer.allocate(3 + addressField.size + request.remaining())
        wrapped.put(byteArrayOf(0, 0, 0)).put(addressField).put(request)
        wrapped.flip()
        return wrapped
    }

    /** Moves the DNS answer of a SOCKS5 UDP datagram to the start of [response]. */
    fun unwrapUdpResponse(response: ByteBuffer) {
        // Expects the limit at the datagram's end; the first three bytes are the reserved and
        // fragment fields.
        response.position(3)
        skipAddress(response)
        // compact moves the answer to index 0 and flip limits the buffer to its size: after a
        // 10-byte IPv4 header, a 50-byte datagram leaves position 0 and limit 40.
        response.compact().flip()
    }

    /** Greeting (no authentication), CONNECT to the server, then the query with its length. */
    fun wrapTcpRequest(request: ByteBuffer): ByteBuffer {
        val length = request.remaining()
        val wrapped = ByteBuffer.allocate(3 + 3 + addressField.size + 2 + length)
        // Version 5, one method offered, method 0.
        wrapped.put(byteArrayOf(5, 1, 0))
        // CONNECT: version 5, command 1, reserved 0, then the address field.
        wrapped.put(byteArrayOf(5, 1, 0)).put(addressField)
        // A big-endian two-byte length, which the DNS TCP form puts before each message.
        wrapped.putShort(length.toShort()).put(request)
        wrapped.flip()
        return wrapped
    }

    /**
     * Reads the proxy's two replies and the length-prefixed answer; [buffer] then holds just the
     * DNS answer. [read] reads what is there (0 when nothing, -1 at the end) and [waitRead]
     * suspends until more can be read.
     */
    suspend fun readTcpResponse(buffer: ByteBuffer, read: (ByteBuffer) -> Int, waitRead: suspend () -> Unit) {
        // Fills target, calling waitRead whenever read returns 0, then flips it for reading; a -1
        // before the buffer is full throws EOFException.
        suspend fun readFully(target: ByteBuffer): ByteBuffer {
            while (target.hasRemaining()) {
                when (read(target)) {
                    -1 -> throw EOFException("proxy closed the connection")
                    0 -> waitRead()
                }
            }
            target.flip()
            return target
        }
        val method = readFully(ByteBuffer.allocate(2))
        check(method.get(1).toInt() == 0) { "proxy refused the authentication method" }
        val reply = readFully(ByteBuffer.allocate(4))
        check(reply.get(1).toInt() == 0) { "proxy refused the connection: ${reply.get(1)}" }
        // Byte 3 of the CONNECT reply is the bound address type, and a name carries its own length
        // byte.
        val addressLength = when (reply.get(3).toInt()) {
            1 -> 4
            4 -> 16
            else -> readFully(ByteBuffer.allocate(1)).get(0).toInt() and 0xff
        }
        // The bound address and port are read and discarded.
        readFully(ByteBuffer.allocate(addressLength + 2))
        // Masking reads the length as unsigned: 0x8000 gives 32,768, not a negative number.
        val length = readFully(ByteBuffer.allocate(2)).short.toInt() and 0xffff
        // The limit makes readFully stop at the answer's end; buffer needs at least that capacity,
        // or limit throws IllegalArgumentException.
        buffer.clear().limit(length)
        readFully(buffer)
    }

    private fun skipAddress(buffer: ByteBuffer) {
        // IPv4 and IPv6 have fixed sizes, any other type reads a length byte first, and the extra
        // 2 skips the port.
        val skip = when (buffer.get().toInt()) {
            1 -> 4
            4 -> 16
            else -> buffer.get().toInt() and 0xff
        }
        buffer.position(buffer.position() + skip + 2)
    }
}
