package app.analysis

/**
 * Log message embedding the JSON of a realtime traffic record.
 */
class RealtimeTrafficLogMessage(private val map: String) : () -> Any {
    override fun invoke(): Any {
        return "map realtime traffic is $map"
    }
}
