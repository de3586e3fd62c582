/*
 * Wraps Api calls for the invite list and the verification result; each catches any Exception,
 * prints it and returns null, so null means failure.
 */
package app.turntable.net

import app.feature.module.base.api.DeviceIdProvider
import com.app.feature.common.util.log.Logger
import com.app.feature.turntable.config.ServerConfig
import app.network.model.ApiResponse
import com.app.feature.turntable.net.model.VerifyResult
import io.github.prototypez.appjoint.AppJoint

object ApiService {
    /**
     * Synchronized lazy: ApiFactory runs on the first access to api, and the result is cached.
     */
    private val apiLazy = lazy(ApiFactory)
    val api: Api by apiLazy

    suspend fun getInviteList(): ApiResponse<List<Any?>?>? = try {
        val deviceIdProvider = AppJoint.service(DeviceIdProvider::class.java)
        Logger.log("ApiService", "AndroidId: ${deviceIdProvider.androidId()}")
        api.getInviteList(ServerConfig.get().token())
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    suspend fun getVerifyResult(): ApiResponse<VerifyResult?>? = try {
        // The current epoch milliseconds are sent as the request argument.
        api.getVerifyResult(System.currentTimeMillis())
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
