/*
 * Decrypts encrypted response bodies from the configured API host before the rest of the OkHttp
 * chain sees them. Requests to any other host are passed through untouched. Decryption blocks the
 * calling thread on an async decoder and uses the application context held by the DeviceInfo
 * singleton, so DeviceInfo.withContext must have run before the first call to the API host.
 */
package app.device.info

import android.net.Uri
import app.tunnel.util.DebugLog
import app.connection.servers.MemoryDataProvider.SyncAESEncrypt
import app.memory.data.DeviceInfo
import app.net.endpoint.ApiUrls
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody

class AesDecryptInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The base URL is parsed on every call, so a changed baseUrl applies from the next
        // request.
        val baseUri = Uri.parse(ApiUrls.INSTANCE.baseUrl)
        val host = baseUri.host
        // Only hosts are compared, so scheme, port and path differences still count as a match.
        if (host != request.url.host) {
            return chain.proceed(request)
        }
        val response = chain.proceed(request)
        // Encrypted API responses are decrypted and handed on as plain JSON
        if (response.headers["Content-Type"] == "application/lightsail-encrypted") {
            val body: ResponseBody? = response.body
            // bytes() reads and consumes the whole body, so the response has to be rebuilt with a
            // new body.
            val bytes = body?.bytes()
            if(bytes != null) {
                var decrypted = ""
                runBlocking {
                    run {
                        // A null decode result becomes an empty string, so callers get an empty
                        // JSON body rather than an error.
                        decrypted =
                            SyncAESEncrypt.decodeAsync(
                                DeviceInfo.getInstance().context, String(bytes).trim(),
                                null,
                            ).await() ?: ""
                    }
                    DebugLog.logMessage("retrofit") { "before=${String(bytes)} \ndecode after is ${decrypted}" }
                }
                val responseBuilder = response.newBuilder()
                responseBuilder.body(
                    ResponseBody.create(
                        "application/json;charset=utf-8".toMediaType(),
                        decrypted.trim()
                    )
                )
                // The header is replaced so later converters treat the body as JSON.
                responseBuilder.header("Content-Type", "application/json;charset=utf-8")
                return responseBuilder.build()
            }
        }
        return response
    }

}
