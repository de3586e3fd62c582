/*
 * The elapsed milliseconds are worked out when the message is invoked, not when it is built.
 */
package app.vpn.core

/** Logged when the teardown has cleared every worker, with the time it took. */
class ProxyCleanedMessage(private val startTime: Long) : () -> String {
    override fun invoke(): String = "proxy cleaned in ${System.currentTimeMillis() - startTime}ms"
}
