/*
 * Builds the debug message for a serialized realtime-traffic map only when invoked.
 */
package app.analysis

class RealtimeTrafficLogMessage(private val map: String) : () -> String {
    override fun invoke(): String {
        return "map realtime traffic is $map"
    }
}
