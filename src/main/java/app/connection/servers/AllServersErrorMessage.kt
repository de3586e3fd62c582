/*
 * Builds a log line from the exception's message and the milliseconds since startMs, measured when
 * invoked rather than when constructed.
 */
package app.connection.servers

class AllServersErrorMessage(private val exception: Exception, private val startMs: Long) : () -> String {
    override fun invoke(): String {
        return "AllServers get error again e=${exception.message} duration=${(System.currentTimeMillis() - startMs)}"
    }
}
