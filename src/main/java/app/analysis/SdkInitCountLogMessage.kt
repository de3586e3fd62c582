/*
 * Builds the debug message for a serialized sdkInitCount map only when invoked.
 */
package app.analysis

class SdkInitCountLogMessage(private val map: String) : () -> String {
    override fun invoke(): String {
        return "map sdkInitCount is $map"
    }
}
