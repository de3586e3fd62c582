/*
 * Answers a DNS request, either from a local lookup when the client has caching enabled or by
 * resolving remotely within a ten-second limit. It reads the question name, request and buffer
 * from the enclosing continuation. On a lookup hit it also clears that continuation's isHttps and
 * isSuccess flags.
 */
package app.dns.client

import app.tunnel.util.DebugLog
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

class RemoteResolveCoroutine(
    private val outer: Dns2Socks5ResolveContinuation,
) : suspend (CoroutineScope) -> ByteBuffer {
    override suspend fun invoke(scope: CoroutineScope): ByteBuffer {
        // When caching is disabled, buffer starts as null, so the remote branch always runs.
        var buffer: ByteBuffer? = if (Dns2Socks5Client.isCacheEnabled(outer.client)) {
            Dns2Socks5Client.lookupHostOf(outer.client, outer.questionName.element as String, outer.request, outer.buffer)
        } else {
            null
        }

        if (buffer != null) {
            outer.isHttps.element = false
            outer.isSuccess.element = false
        } else {
            DebugLog.logMessage("dnsdns") {
                "original remote solving... ${outer.questionName.element as String}"
            }
            // Remote resolution is bounded to 10 seconds; a timeout throws
            // TimeoutCancellationException, which the resolve answers with SERVFAIL.
            val deferred = withTimeout(10_000L) {
                // For a request that shouldDropOf flags, a response is written into the shared
                // buffer first, and resolve still runs on that same buffer afterwards.
                if (Dns2Socks5Client.shouldDropOf(outer.client, outer.request)) {
                    Dns2Socks5Client.writeResponseOf(outer.client, outer.request, outer.buffer)
                }
                outer.client.resolve(outer.buffer)
            }
            buffer = deferred
        }
        // At this point buffer holds either the lookup hit or the result of resolve.
        return buffer!!
    }
}
