/*
 * Builds a log line saying that remote resolution of the request's question name timed out.
 */
package app.dns.client

import org.xbill.DNS.Message

class RemoteTimeoutLog(
    private val request: Message,
) : Function0<Any> {
    override fun invoke(): Any {
        val question = request.question
        // Passing true to toString leaves out the name's final dot.
        return "${question.name.toString(true)} Remote resolving timed out"
    }
}
