/*
 * Supplies the fixed "message error" text for a deferred log call.
 */
package app.dns.client

object MessageErrorLog : Function0<Any> {
    override fun invoke(): Any = "message error "
}
