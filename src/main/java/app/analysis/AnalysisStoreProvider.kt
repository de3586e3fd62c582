package app.analysis

import app.prefs.remote.RemoteService
import com.client.sdk.remote.ApiFactory

/**
 * Lazy provider creating the RemoteService client on first upload use.
 */
object AnalysisStoreProvider : () -> RemoteService {
    override fun invoke(): RemoteService = ApiFactory.create(RemoteService::class.java)
}
