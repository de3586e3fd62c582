/*
 * Builds a log line giving the byte length of a new DNS request.
 */
package app.dns.client

class RequestSizeLog(
    private val bytes: ByteArray,
) : Function0<Any> {
    override fun invoke(): Any = "new dns request size=${bytes.size}"
}
