/* Stand-in for the feature SDK's Retrofit builder (outside SDK). */
package com.app.feature.network.client;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiBuilder {
    private final String baseUrl;

    public ApiBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public <T> T create(Class<T> service) {
        return new Retrofit.Builder().baseUrl(app.net.endpoint.Endpoints.url(baseUrl)).addConverterFactory(GsonConverterFactory.create()).build().create(service);
    }
}
