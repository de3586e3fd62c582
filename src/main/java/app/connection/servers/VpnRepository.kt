package app.connection.servers

import app.analysis.BuryingPoint
import app.memory.data.DeviceInfo
import app.tunnel.util.DebugLog
import com.miderex.core.analyse.Traffic
import com.miderex.core.model.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel

class VpnRepository {
    companion object {
        private val tag: String
            private get() = "ag.g.api"
    }

    /**
     * Double-checked under the class lock so only one caller binds at a time. initialized stays
     * true while a bind is in progress, and the else branch polls it.
     */
    private suspend fun atLeastOneClientBindService(): Boolean {
        var result = false
        if (clients[DeviceInfo.instance.context]?.second == null) {

            synchronized(VpnRepository::class.java) {
                if (clients[DeviceInfo.instance.context]?.second == null) {
                    initialized.set(true)
                    DebugLog.logMessage(Companion.tag, { "stat bind vpn service" })
                    // Capacity 1, so whichever callback answers first can offer without
                    // suspending.
                    val channel = Channel<Boolean>(1)
                    bindVpnService(
                        DeviceInfo.instance.context,
                        { service ->
                            try {
                                service.registerCallback(serviceListener)
                                channel.offer(true)
                            } catch (e: java.lang.Exception) {
                                DebugLog.logError(Companion.tag, e)
                                // A failed registration is retried once. Only a second failure
                                // reports false.
                                try {
                                    service.registerCallback(serviceListener)
                                    channel.offer(true)
                                } catch (e: java.lang.Exception) {
                                    DebugLog.logError(Companion.tag, e)
                                    channel.offer(false)
                                }
                            }
                        },
                        {
                            // Either of the other two callbacks ends the wait with false.
                            channel.offer(false)
                        },
                        {
                            channel.offer(false)
                        }
                    )
                    // Blocks the calling thread, still holding the lock, until a callback answers.
                    // updateVpnState runs only after that result is known.
                    runBlocking {
                        result = channel.receive()
                        updateVpnState()
                    }
                    // Clearing the flag releases callers polling in the else branch.
                    initialized.set(false)
                    DebugLog.logMessage(Companion.tag, { "end bind vpn service" })
                } else {
                    // Another caller finished binding while this one waited for the lock.
                    result = true
                }
            }
        } else {
            // another caller is binding right now; wait until it is done
            while (initialized.get()) {
                // Re-checks every 200 ms. If nothing is binding, this returns true at once.
                delay(200)
            }
            result = true
        }
        return result
    }

    private val onRunningToggleMessage: () -> Any
        private get() = { "toggling... running return" }

    private object ToggleForbidMessage : Function0<Any> {
        override operator fun invoke(): Any {
            return "toggling... forbid return"
        }
    }

    internal inner class AtLeastOneRunningStateListener() {
        private fun connectionClosedHandler(
            traffic: Traffic?,
            @RunningState state: Int,
            proxy: Proxy?,
            @DisconnectCause cause: Long
        ) {
            lastAttemptTime = -1L
            BuryingPoint.disconnectEnd(traffic, state)
            // Listeners run on the IO dispatcher, so this handler returns without waiting for
            // them.
            GlobalScope.launch(Dispatchers.IO) {
                for(listener in listeners) {
                    listener.onConnectionClosed(
                        traffic?.uploadBytes(),
                        traffic?.downloadBytes(),
                        traffic?.startTime(),
                        traffic?.duration(),
                        proxy?.host(),
                        proxy?.port(),
                        proxy?.protocol(),
                        proxy?.serverId(),
                        proxy?.isPremium(),
                        state.normalizeState(),
                        cause
                    )
                }
            }
        }

        fun runningStateChangeHandler(@RunningState state: Int) {
            DebugLog.logMessage(Companion.tag, { "onRunningStateChange state=$state" })
            // States 0, 4 and 6 clear connected. Values not listed are ignored.
            when (state) {
                2 -> {
                    connectedFlowInstance.value = true
                    failedFlow.value = true
                }
                0 -> {
                    connected.set(false)
                    stoppedFlowInstance.value = true
                }
                5 -> {
                    disconnectingFlowInstance.value = true
                }
                4 -> {
                    connected.set(false)
                    connectedFlowInstance.value = false
                }
                6 -> {
                    connected.set(false)
                    disconnectingFlowInstance.value = false
                }
                else -> {}
            }
        }
    }
}
