/*
 * Retrofit suspend calls, each a GET with one query parameter; the invite list comes back as
 * untyped items that may be null.
 */
package app.turntable.net

import app.network.model.ApiResponse
import com.app.feature.turntable.net.model.VerifyResult
import retrofit2.http.GET
import retrofit2.http.Query

/** The turntable backend: the friends this device invited, and a spin's verified result. */
interface Api {
    @GET("invite/list")
    suspend fun getInviteList(@Query("token") token: String): ApiResponse<List<Any?>?>

    @GET("verify")
    suspend fun getVerifyResult(@Query("ts") timestamp: Long): ApiResponse<VerifyResult?>
}
