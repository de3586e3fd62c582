/*
 * Builds the Api client from the configured base URL whenever invoked as a factory function.
 */
package app.turntable.net

import com.app.feature.network.client.ApiBuilder
import com.app.feature.turntable.config.ServerConfig

object ApiFactory : Function0<Api> {
    override fun invoke(): Api {
        return ApiBuilder(ServerConfig.get().baseUrl()).create(Api::class.java)
    }
}
