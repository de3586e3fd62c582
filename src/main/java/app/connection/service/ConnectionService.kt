/*
 * The caller passes the whole status URL; the Response wrapper keeps the HTTP status beside the
 * parsed ProxyStatus.
 */
package app.connection.service

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

/** A proxy's status document, served on its port 800. */
interface ConnectionService {
    @GET
    suspend fun getStatus(@Url url: String): Response<ProxyStatus>

    class ProxyStatus(val isAvailable: Boolean)
}
