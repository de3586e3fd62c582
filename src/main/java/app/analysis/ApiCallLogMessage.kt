/*
 * Builds the debug message for a serialized apiCall map only when invoked.
 */
package app.analysis

class ApiCallLogMessage(private val map: String) : () -> String {
    override fun invoke(): String {
        return "map logApiCall is $map"
    }
}
