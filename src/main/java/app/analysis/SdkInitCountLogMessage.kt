package app.analysis

/**
 * Log message embedding the JSON string of an SDK init record.
 */
class SdkInitCountLogMessage(private val map: String) : () -> Any {
    override fun invoke(): Any {
        return "map sdkInitCount is $map"
    }
}
