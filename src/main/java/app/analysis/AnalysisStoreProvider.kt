/*
 * Supplies the Injection-provided RemoteService to AnalysisRepository's lazy property.
 */
package app.analysis

import app.prefs.remote.RemoteService
import app.connection.servers.Injection

object AnalysisStoreProvider : () -> RemoteService {
    override fun invoke(): RemoteService = Injection.singleton(RemoteService::class.java)
}
