package app.connection.servers

import app.analysis.BuryingPoint
import app.tunnel.util.DebugLog
import com.miderex.sdk.connection.model.AllServers2
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

class LocationRepository {
    private val refandteleisfinished = AtomicBoolean(false)

    inner class StartUpdatingJob {
        suspend fun run() {
            // A second call returns at once while the flag is set, so one update loop runs per
            // repository.
            if (refandteleisfinished.get()) {
                return
            }
            refandteleisfinished.compareAndSet(false, true)
            var servers: AllServers2? = null
            var error: Exception? = null
            var retryCount = 0
            val startTime = System.currentTimeMillis()
            while (refandteleisfinished.get()) {
                // Wait 30 minutes after a successful update or three failed attempts
                if (retryCount >= 3) {
                    delay(30 * 60 * 1000L)
                    retryCount = 0
                }
                if (error != null) {
                    delay(1000L)
                }
                try {
                    // Timeouts throw an Exception subclass, so a call slower than 15 s counts as a
                    // failed attempt.
                    servers = withTimeout(15000L) { UpdateServersCoroutine(this, error, startTime) }
                } catch (e: Exception) {
                    error = e
                    DebugLog.logMessage(tag, ServersErrorLog(e))
                    retryCount++
                }
                if (AllServers2.isValid(servers)) {
                    SettingsStore.allServers2 = servers!!
                    // Forces the next pass to wait the full 30 minutes.
                    retryCount = 3
                    DebugLog.logMessage(tag, StaleServersLog(Ref.ObjectRef<AllServers2?>().also { it.element = servers }))
                } else {
                    error = IllegalArgumentException("data list is empty")
                }
            }
            // Reports the fetched list, else the last error, with milliseconds since start.
            BuryingPoint.apiCallResult("/pa/v3/dist", VpnRepository.Companion.getInstance().isConnected(), servers ?: error, System.currentTimeMillis() - startTime)
        }
    }
}
