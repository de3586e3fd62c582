/*
 * Resolves one parsed DNS request into a wire-format reply, reporting the question name and a
 * success flag through Ref cells the caller owns. A lazy remote-resolution coroutine is created
 * first. It is then either awaited for its reply or cancelled when the answer is built locally.
 * Any exception is caught and turned into a SERVFAIL reply written into the shared buffer.
 */
package app.dns.client

import app.tunnel.util.DebugLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlin.jvm.internal.Ref
import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import org.xbill.DNS.Message

class Dns2Socks5ResolveContinuation(
    val client: Dns2Socks5Client,
    val questionName: Ref.ObjectRef<String>,
    val request: Message,
    val buffer: ByteBuffer,
    val isHttps: Ref.BooleanRef,
    val isSuccess: Ref.BooleanRef,
) {

    /**
     * Returns the buffer with the reply, which is either built locally or taken from the remote
     * coroutine's result.
     */
    suspend fun resolve(scope: CoroutineScope): ByteBuffer {
        // With LAZY start the body runs only on await, so cancelAndJoin before await stops it
        // before it ever runs.
        val async = scope.async(Dispatchers.IO, CoroutineStart.LAZY) {
            RemoteResolveCoroutine(this@Dns2Socks5ResolveContinuation)(this)
        }
        return try {
            // An rcode of 0 is NOERROR. A request carrying any other code skips the question
            // checks and goes straight to the remote query, with the success flag cleared.
            if (request.header.rcode == 0) {
                val question = request.question
                val fqdn = question.name.toString(true)
                // The name is rendered without the trailing dot and stored before any branch, so
                // it is set even on the failure path.
                questionName.element = fqdn
                // AAAA (type 28) is answered locally with SERVFAIL when the proxy is off; the
                // remote query is cancelled before it starts.
                if (question.type == 28 && !client.getProxy().isEnabled) {
                    async.cancelAndJoin()
                    // Calling clear, then put, then flip leaves position at 0 and limit at the
                    // reply length, ready to be read.
                    buffer.clear()
                    isSuccess.element = false
                    val buildReply = Dns2Socks5Client.buildReply(request)
                    // answer with SERVFAIL
                    buildReply.header.rcode = 2
                    buffer.put(buildReply.toWire())
                    buffer.flip()
                    buffer
                } else if (question.type != 1) {
                    isSuccess.element = false
                    async.await()
                } else {
                    DebugLog.logMessage("dnsdns") { "dnsdns" }
                    // Names containing this marker, compared case-insensitively, get a local A
                    // answer with one fixed address instead of a remote lookup.
                    if (fqdn.contains("VB2XLIGHTXCOMXY", ignoreCase = true)) {
                        async.cancelAndJoin()
                        buffer.clear()
                        isSuccess.element = false
                        Dns2Socks5Client.writeMessage(
                            request,
                            listOf(
                                InetAddress.getByName("172.19.0.3"),
                            ),
                            null,
                            buf = buffer,
                        )
                    } else {
                        // Every other A query's name goes to the client's host logger before
                        // resolution.
                        client.getLogHost().invoke(fqdn)
                        if (client.isRunning()) {
                            async.await()
                        } else {
                            val hostSource = client.getHostSource()
                            if (hostSource == null || !hostSource.matches(fqdn)) {
                                async.await()
                            } else {
                                async.await()
                            }
                        }
                    }
                }
            } else {
                isSuccess.element = false
                async.await()
            }
        } catch (e: Exception) {
            // The lazy job is cancelled here as well, so a failure on a local path cannot leave it
            // pending.
            isSuccess.element = false
            async.cancelAndJoin()
            when (e) {
                is TimeoutCancellationException -> DebugLog.logMessage("dnsdns") { "Lazy JSON Query Remote TimeoutCancellationException, inputDns=${request.question.name}" }
                is CancellationException -> {}
                is IOException -> DebugLog.logError("dnsdns", e)
                else -> DebugLog.logError("dnsdns", e)
            }
            // Any partial content from the failed path is discarded before the SERVFAIL reply is
            // written.
            buffer.clear()
            val reply = Dns2Socks5Client.buildReply(request)
            // answer with SERVFAIL
            reply.header.rcode = 2
            buffer.put(reply.toWire())
            buffer.flip()
            buffer
        }
    }
}
