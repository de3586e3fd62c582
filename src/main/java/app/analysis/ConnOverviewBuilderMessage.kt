/*
 * Debug message logged whenever a new connection-overview builder is created.
 */
package app.analysis

object ConnOverviewBuilderMessage : () -> String {
    override fun invoke(): String {
        return "new logConnOverviewBuilder created"
    }
}
