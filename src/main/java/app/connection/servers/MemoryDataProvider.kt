/*
 * Holds lazily created, process-wide helpers: a configured Gson, a single-thread coroutine
 * dispatcher and a started HandlerThread. The nested object wraps native AESEncrypt calls in
 * coroutines, so the signature check and the decoding return to the caller at once.
 */
package app.connection.servers

import android.content.Context
import android.os.HandlerThread
import com.jallero.aesjni.AESEncrypt
import com.google.gson.Gson
import java.util.concurrent.Executors
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.tunnel.util.DebugLog

object MemoryDataProvider {

    /**
     * Built only on first access from the factory's configured instance, then reused.
     */
    val gson: Gson by lazy { ServersGsonFactory.companion.getConfiguredGson() }

    /**
     * Backed by one thread, so tasks sent here run one at a time in submission order.
     */
    val dispatcher: ExecutorCoroutineDispatcher by lazy { Executors.newSingleThreadExecutor().asCoroutineDispatcher() }

    private val handlerThread = lazy {
        HandlerThread("dd").also { it.start() }
    }

    object SyncAESEncrypt {

        val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

        /**
         * The check runs in a launched coroutine, so a failure is thrown there, not to the caller.
         */
        @Suppress("DEPRECATION_ERROR")
        fun checkSignatureOrThrow(context: Any, assetManager: Any, packageName: String?, signatures: List<Int>) {
            GlobalScope.launch(dispatcher + Dispatchers.IO) {
                var checkResult = AESEncrypt.checkSignature(context, assetManager)
                DebugLog.logMessage("memory") { "checkResult=$checkResult" }
                // Any result other than 0x01 gets one retry after two seconds before failing.
                if (checkResult != 0x01) {
                    delay(2000)
                    checkResult = AESEncrypt.checkSignature(context, assetManager)
                    DebugLog.logMessage("memory") { "checkResult=$checkResult" }
                    if (checkResult != 0x01) {
                        throw IllegalStateException("$packageName-$signatures check signature failed!")
                    }
                }
            }
        }

        /**
         * The decoded string is available only by awaiting the returned Deferred.
         */
        @Suppress("DEPRECATION_ERROR")
        fun decodeAsync(
            ctx: Context?,
            asstsDirectory: String?,
            appKey: String?
        ): Deferred<String> = GlobalScope.async(dispatcher + Dispatchers.IO) {
            AESEncrypt.decode(ctx, asstsDirectory, appKey)
        }
    }
}
