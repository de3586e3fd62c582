/*
 * Stand-in for the upstream DNS (8.8.4.4 in the code): a small DNS server over TCP on 127.0.0.1,
 * the way the app's DNS client asks it through the SOCKS5 proxy. It answers A questions for the
 * names it holds and NXDOMAIN for the rest. start() points the app's upstream at it through the
 * endpoint setting.
 */
package host.backend

import org.xbill.DNS.ARecord
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

object DnsAnswerer {
    /** The names it answers, with their addresses. */
    val hosts = mapOf("vpn-check.example." to "10.1.2.3", "api.example." to "127.0.0.1")

    /** How many questions it has answered. */
    @Volatile
    var answered = 0

    private var server: ServerSocket? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val socket = ServerSocket().apply { bind(InetSocketAddress("127.0.0.1", 0)) }
        server = socket
        System.setProperty("endpoint.8.8.4.4", "dns://127.0.0.1:${socket.localPort}")
        thread(isDaemon = true, name = "dns-answerer") {
            while (true) {
                val client = socket.accept()
                thread(isDaemon = true) { client.use { serve(DataInputStream(it.getInputStream()), DataOutputStream(it.getOutputStream())) } }
            }
        }
    }

    private fun serve(input: DataInputStream, output: DataOutputStream) {
        while (true) {
            // A client that has its answer may close the connection: that ends it quietly.
            val length = try { input.readUnsignedShort() } catch (e: EOFException) { return }
            val query = Message(ByteArray(length).also { input.readFully(it) })
            val reply = Message(query.header.id).apply {
                header.setFlag(Flags.QR.toInt())
                header.setFlag(Flags.RA.toInt())
                addRecord(query.question, Section.QUESTION)
            }
            val address = hosts[query.question.name.toString().lowercase()]
            if (address != null && query.question.type == Type.A) {
                reply.addRecord(ARecord(query.question.name, query.question.dClass, 60, InetAddress.getByName(address)), Section.ANSWER)
            } else if (address == null) {
                reply.header.rcode = Rcode.NXDOMAIN
            }
            answered++
            val bytes = reply.toWire()
            output.writeShort(bytes.size)
            output.write(bytes)
            output.flush()
        }
    }
}
