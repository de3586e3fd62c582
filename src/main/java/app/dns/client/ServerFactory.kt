/*
 * Each call creates and returns a new DnsServer instance.
 */
package app.dns.client

object ServerFactory : Function0<Any> {
    override fun invoke(): Any = DnsServer()
}
