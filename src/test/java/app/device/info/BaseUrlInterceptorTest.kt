/*
 * Tests that BaseUrlInterceptor moves requests aimed at its initial base URL onto the current base
 * URL and leaves other hosts alone. sentUrl runs a real OkHttp call whose last interceptor records
 * the URL and answers with an empty 200 instead of going to the network.
 */
package app.device.info

import app.net.endpoint.ApiUrls
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseUrlInterceptorTest {

    /** Sends [url] through the interceptor and returns the URL that would go on the wire. */
    private fun sentUrl(interceptor: BaseUrlInterceptor, url: String): String {
        var seen = ""
        // Interceptors run in the order they are added, so the recorder sees the request after the
        // rewrite.
        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .addInterceptor(Interceptor { chain ->
                seen = chain.request().url.toString()
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(200).message("OK").body("".toResponseBody()).build()
            })
            .build()
        // close releases the response even though its body is empty.
        client.newCall(Request.Builder().url(url).build()).execute().close()
        return seen
    }

    @Test
    fun rewritesRequestsForTheInitialHostOntoTheCurrentBaseUrl() {
        val interceptor = BaseUrlInterceptor("https://old.example/v0/")
        // The base URL as the app ships it, without the endpoint setting of the host runs.
        val endpoint = System.clearProperty("endpoint.api.example")
        try {
            // Starts with no cached base URL, so the result does not depend on earlier tests.
            ApiUrls.cachedBaseUrl = null
            assertEquals("https://api.example/sdk_v1/servers?x=1",
                sentUrl(interceptor, "https://old.example/v0/servers?x=1"))
            // Requests for any other host pass unchanged.
            assertEquals("https://cdn.example/conn", sentUrl(interceptor, "https://cdn.example/conn"))
        } finally {
            // Restores the endpoint property only if there was one to clear.
            endpoint?.let { System.setProperty("endpoint.api.example", it) }
        }
    }
}
