/*
 * Builds and caches one shared Retrofit and OkHttpClient for the app's API calls. getInstanceAsync
 * starts a coroutine on the IO dispatcher in the global scope, and that coroutine creates the
 * Retrofit once under a lock. It wires in the client from getHttpClient, a Gson converter from
 * MemoryDataProvider and the base URL from ApiUrls. Both objects live in static fields shared by
 * every caller, and later calls hand back the cached ones instead of rebuilding.
 */
package app.device.info;

import kotlinx.coroutines.Dispatchers;

import app.tunnel.util.DebugLog;
import app.connection.servers.MemoryDataProvider;
import app.connection.servers.Injection;
import app.connection.service.ServerCache;
import app.net.endpoint.ApiUrls;

import com.miderex.sdk.net.okhttp.ParamsInterceptor;
import com.miderex.sdk.net.okhttp.ProtectedSocketFactory;

import java.util.concurrent.TimeUnit;

import kotlin.LazyKt;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.GlobalScope;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {

    public static final ApiClient INSTANCE = new ApiClient();
    /**
     * Stays null until the first InstanceAsyncJob finishes building; read and written only through
     * getRetrofit and setRetrofit.
     */
    public static Retrofit retrofit;
    public static OkHttpClient httpClient;

    static {
        // Lazy holder for the API service; the created Lazy is not kept
        LazyKt.lazy(() -> Injection.Companion.singleton(ServerCache.class));
    }

    /**
     * Callers await the returned Deferred for the Retrofit. Each call starts a new coroutine, but
     * only the first one past the locked check builds an instance.
     */
    public final Deferred<Retrofit> getInstanceAsync() {
        return BuildersKt.async(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                new InstanceAsyncJob(null));
    }

    public final OkHttpClient getHttpClient() {
        // Once built, the cached client is returned. The base URL and logging level are read only
        // at build time, so later changes to them do not reach this client.
        if (httpClient != null) {
            return httpClient;
        }
        ParamsInterceptor paramsInterceptor = new ParamsInterceptor();
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(
                message -> DebugLog.logMessage("okhttp", () -> message));
        Headers headers = Headers.Companion.of(
                "User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.87 Safari/537.36");
        // Request and response bodies are logged only while DebugLog is enabled; otherwise logging
        // is off.
        httpLoggingInterceptor.setLevel(
                DebugLog.instance.isEnabled()
                        ? HttpLoggingInterceptor.Level.BODY
                        : HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.dns(new ProtectedDns());
        // Only the connect timeout is set, to 6000 ms; read and write timeouts keep OkHttp's
        // defaults.
        builder.connectTimeout(6000L, TimeUnit.MILLISECONDS);
        // Application interceptors run in the order added on the way out (base URL, params,
        // headers, AES decrypt) and in reverse on the way back, so AesDecryptInterceptor sees each
        // response first.
        builder.addInterceptor(new BaseUrlInterceptor(ApiUrls.INSTANCE.getBaseUrl()));
        builder.addInterceptor(paramsInterceptor);
        builder.addInterceptor(new HeadersInterceptor(headers));
        builder.addInterceptor(new AesDecryptInterceptor());
        // As a network interceptor, logging sees the request and response as they cross the wire,
        // before any application interceptor has changed the response.
        builder.addNetworkInterceptor(httpLoggingInterceptor);
        builder.socketFactory(ProtectedSocketFactory.INSTANCE.getFactory());
        OkHttpClient client = builder.build();
        httpClient = client;
        return client;
    }

    @DebugMetadata(c = "com.miderex.sdk.net.okhttp.Retrofit$instanceAsync$1", f = "Retrofit.kt", l = {}, m = "invokeSuspend")
    public static final class InstanceAsyncJob extends SuspendLambda implements Function2<Object, Object, Object> {

        public InstanceAsyncJob(Continuation completion) {
            super(2, completion);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            ResultKt.throwOnFailure(result);
            // The first check skips the lock once an instance exists. The second, inside the lock,
            // stops two concurrent jobs from each building and storing a Retrofit.
            if (ApiClient.getRetrofit(ApiClient.INSTANCE) == null) {
                synchronized (Retrofit.class) {
                    if (ApiClient.getRetrofit(ApiClient.INSTANCE) == null) {
                        ApiClient apiClient = ApiClient.INSTANCE;
                        Retrofit.Builder builder = new Retrofit.Builder();
                        builder.client(ApiClient.INSTANCE.getHttpClient());
                        builder.addConverterFactory(GsonConverterFactory.create(MemoryDataProvider.INSTANCE.getGson()));
                        builder.baseUrl(ApiUrls.INSTANCE.getBaseUrl());
                        ApiClient.setRetrofit(apiClient, builder.build());
                    }
                }
            }
            // This value becomes the result of the Deferred from getInstanceAsync.
            return ApiClient.getRetrofit(ApiClient.INSTANCE);
        }

        @Override
        public final Continuation<Unit> create(Object value, Continuation<?> completion) {
            InstanceAsyncJob job = new InstanceAsyncJob(completion);
            return (Continuation<Unit>) (Continuation) job;
        }

        @Override
        public final Object invoke(Object scope, Object completion) {
            // Each invocation makes a fresh job bound to the given completion and runs its body
            // with Unit as the starting result.
            return ((InstanceAsyncJob) (Object) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
        }
    }

    public static final Retrofit getRetrofit(ApiClient apiClient) {
        return retrofit;
    }

    public static final void setRetrofit(ApiClient apiClient, Retrofit value) {
        retrofit = value;
    }
}
