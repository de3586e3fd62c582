/*
 * Retrofit calls for the server list: two go to pa/v3/dist on the base URL, keyed by package name,
 * and one goes to any absolute URL.
 */
package app.connection.service

import com.miderex.sdk.connection.model.AllServers2
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/** The server list API (through the base URL) and the per-app list that proxies serve. */
interface ServerCache {
    /**
     * Returns the body alone; unlike getAllServers, a non-2xx status throws Retrofit's
     * HttpException instead of coming back as a Response.
     */
    @GET("pa/v3/dist")
    suspend fun fetchServers(@Query("pkg") packageName: String): AllServers2?

    /** The same list through one of the API's routes, with the HTTP response. */
    @GET("pa/v3/dist")
    suspend fun getAllServers(@Query("pkg") packageName: String, @Query("route") route: Int): Response<AllServers2>

    @GET
    suspend fun fetch(@Url location: String): AllServers2?
}
