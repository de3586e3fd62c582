/*
 * Supplies the fixed log text that announces the local DNS server start.
 */
package app.dns.client

object StartServerLog : Function0<Any> {
    override fun invoke(): Any = "start local dns server"
}
