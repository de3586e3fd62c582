package app.analysis

/**
 * Log message embedding the JSON string of an API-call record.
 */
class ApiCallLogMessage(private val map: String) : () -> Any {
    override fun invoke(): Any {
        return "map logApiCall is $map"
    }
}
