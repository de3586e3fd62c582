/*
 * An OkHttp interceptor that copies each request's URL with four device parameters appended and
 * proceeds with the copy. Method, headers and body stay as they were.
 */
package com.miderex.sdk.net.okhttp

import app.device.info.DeviceInfo
import okhttp3.Interceptor
import okhttp3.Response

/** Adds the device's common parameters to every API request's query. */
class ParamsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.newBuilder()
            .addQueryParameter("uuid", DeviceInfo.getUniqueId())
            .addQueryParameter("mcc", DeviceInfo.getMcc().orEmpty())
            .addQueryParameter("locale", DeviceInfo.getLocale())
            .addQueryParameter("pkg", DeviceInfo.getPackageName())
            .build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}
