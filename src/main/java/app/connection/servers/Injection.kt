/*
 * Lazily builds one shared Retrofit instance and the service proxies Retrofit generates from it,
 * caching each by the class requested. Every cached value uses double-checked locking on the
 * Injection class lock over a volatile field, so each object is built at most once even with
 * concurrent callers. Each service proxy first asks for the Retrofit instance, so the first
 * request for any of them blocks until ApiClient's async instance is ready.
 */
package app.connection.servers

import app.connection.service.ConnectionService
import app.connection.service.ServerCache
import app.device.info.ApiClient
import app.device.info.InterceptorMarker
import app.prefs.remote.RemoteService
import kotlinx.coroutines.runBlocking
import retrofit2.Retrofit

class Injection {

    companion object {
        @Volatile private var gson: Retrofit? = null
        @Volatile private var serverCache: ServerCache? = null
        @Volatile private var connectionStore: ConnectionService? = null
        @Volatile private var analytics: RemoteService? = null
        @Volatile private var proxyDataSource: InterceptorMarker? = null

        /**
         * A branch matches when c is that type or a supertype of it, and the first match wins, so
         * singleton(Any::class.java) returns the Retrofit instance. A class that matches no branch
         * throws IllegalArgumentException.
         */
        fun <T> singleton(c: Class<T>): T {
            return when {
                c.isAssignableFrom(Retrofit::class.java) -> {
                    if (gson == null) {
                        synchronized(Injection::class.java) {
                            // runBlocking holds the calling thread until the deferred completes;
                            // if await throws, gson stays null and the next call tries again.
                            if (gson == null) gson = runBlocking { ApiClient.INSTANCE.instanceAsync.await()}
                        }
                    }
                    gson as T
                }
                c.isAssignableFrom(ServerCache::class.java) -> {
                    if (serverCache == null) {
                        synchronized(Injection::class.java) {
                            // This nested call takes the same monitor again, which JVM locks
                            // allow, so it does not deadlock.
                            if (serverCache == null) serverCache = this.singleton(Retrofit::class.java)
                                .create(ServerCache::class.java)
                        }
                    }
                    serverCache as T
                }
                c.isAssignableFrom(ConnectionService::class.java) -> {
                    if (connectionStore == null) {
                        synchronized(Injection::class.java) {
                            if (connectionStore == null) connectionStore =
                                this.singleton(Retrofit::class.java).create(ConnectionService::class.java)
                        }
                    }
                    connectionStore as T
                }
                c.isAssignableFrom(RemoteService::class.java) -> {
                    if (analytics == null) {
                        synchronized(Injection::class.java) {
                            if (analytics == null) analytics = this.singleton(Retrofit::class.java)
                                .create(RemoteService::class.java)
                        }
                    }
                    analytics as T
                }
                c.isAssignableFrom(InterceptorMarker::class.java) -> {
                    if (proxyDataSource == null) {
                        synchronized(Injection::class.java) {
                            if (proxyDataSource == null) proxyDataSource =
                                this.singleton(Retrofit::class.java).create(InterceptorMarker::class.java)
                        }
                    }
                    proxyDataSource as T
                }
                else -> throw IllegalArgumentException("Unknown Singleton class")
            }
        }
    }
}
