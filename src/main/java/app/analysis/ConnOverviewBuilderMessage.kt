package app.analysis

/**
 * Message logged whenever a new connection-overview builder gets created.
 */
object ConnOverviewBuilderMessage : () -> Any {
    override fun invoke(): Any {
        return "new logConnOverviewBuilder created"
    }
}
