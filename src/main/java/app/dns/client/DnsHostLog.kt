/*
 * Builds a log message naming the host held in a shared reference.
 */
package app.dns.client

import kotlin.jvm.internal.Ref

class DnsHostLog(
    private val host: Ref.ObjectRef<*>,
) : Function0<Any> {
    override fun invoke(): Any {
        // The reference is read each time the message is built, so the text shows the host current
        // at logging time.
        val value = host.element as String
        return "dns 请求是 host: $value"
    }
}
