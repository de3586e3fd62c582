/*
 * Lazily supplies a fixed log text for when the client's job join returns.
 */
package app.dns.client

private object JobJoinReturnLogger : () -> String {
    override fun invoke(): String = "dns2socks5client job.join() return"
}
