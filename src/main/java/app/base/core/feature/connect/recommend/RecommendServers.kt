/*
 * Turns the API list into at most two groups, normal first and premium second, and leaves out a
 * group whose list is null or empty; when apiGetServers gives null, the result is an empty list.
 */
package app.base.core.feature.connect.recommend

import app.net.api.VpnManager
import app.net.api.server.Server

/** The server list for the list screen, as its groups: normal servers, then premium ones. */
object RecommendServers {
    class ServerGroup(val premium: Boolean, val servers: List<Server>)

    suspend fun fetchServerGroups(): List<ServerGroup> {
        val list = VpnManager.apiGetServers() ?: return emptyList()
        return listOfNotNull(
            list.normalServers?.takeIf { it.isNotEmpty() }?.let { ServerGroup(false, it) },
            list.premiumServers?.takeIf { it.isNotEmpty() }?.let { ServerGroup(true, it) }
        )
    }
}
