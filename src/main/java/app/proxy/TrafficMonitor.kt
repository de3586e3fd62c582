/*
 * Collects rx/tx byte totals pushed over a filesystem Unix socket and turns them into per-second
 * speeds. start() runs looper() on a coroutine, which accepts one connection per report and reads
 * two little-endian longs into baseline, raising changed. computeSpeed() is polled separately; it
 * derives speeds from the change in totals and clears changed. close() clears running, then
 * connects once so the blocked accept() returns and the loop exits.
 */
package app.proxy

import kotlinx.coroutines.Dispatchers
import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.SystemClock
import app.tunnel.config.TunnelPaths
import app.tunnel.util.DebugLog
import com.miderex.core.analyse.Traffic
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TrafficMonitor(
    private val context: Context,
    @Suppress("unused") vpnService: VpnService
) : CoroutineScope {
    /**
     * Read through compareAndSet(true, true), which only tests for true; close() clears it.
     */
    private val running = AtomicBoolean(true)
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + Job()
    private val baseline = Traffic()
    /**
     * Set by looper() when a total differs, cleared by computeSpeed() once it has turned the new
     * totals into speeds.
     */
    private var changed = false
    private var current = Traffic()
    private var lastTimestamp: Long = 0
    /**
     * One report is 16 bytes: rx total at offset 0, tx total at offset 8.
     */
    private val buffer = ByteArray(2 * java.lang.Long.BYTES)
    private val statBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
    private var job: Job? = null

    // Connecting once unblocks the pending accept() in looper().
    fun sendWakeup() {
        try {
            val clientSocket = LocalSocket(LocalSocket.SOCKET_STREAM)
            clientSocket.connect(
                LocalSocketAddress(
                    TunnelPaths.instance.getAnalyseFile(context).absolutePath,
                    LocalSocketAddress.Namespace.FILESYSTEM
                )
            )
            clientSocket.outputStream.write(0)
            clientSocket.close()
        } catch (e: Exception) {
            DebugLog.logError("traffic", e)
        }
    }

    /**
     * Returns current and whether it changed. Example: rxTotal going from 1000 to 6000 with dt =
     * 500 ms gives rxSpeed = 5000 * 1000 / 500 = 10000 bytes/s. A dt of 0 returns false with
     * nothing updated.
     */
    fun computeSpeed(): Pair<Traffic, Boolean> {
        val now = SystemClock.elapsedRealtime()
        val dt = now - lastTimestamp
        lastTimestamp = now

        var ret = false
        if (dt != 0L) {
            if (changed) {
                val new = baseline.copy()
                new.rxSpeed = (new.rxTotal - current.rxTotal) * 1000 / dt
                new.txSpeed = (new.txTotal - current.txTotal) * 1000 / dt
                // The maxima only grow, keeping the peak seen so far.
                new.rxSpeedMax = if (new.rxSpeed > current.rxSpeedMax) new.rxSpeed else current.rxSpeedMax
                new.txSpeedMax = if (new.txSpeed > current.txSpeedMax) new.txSpeed else current.txSpeedMax
                current = new
                changed = false
                ret = true
            } else {
                // With no new report the speeds halve on each call, 10000, 5000, 2500, until
                // integer division reaches 0, after which false is returned.
                if (current.rxSpeed != 0L) {
                    current.rxSpeed = current.rxSpeed / 2
                    ret = true
                }

                if (current.txSpeed != 0L) {
                    current.txSpeed = current.txSpeed / 2
                    ret = true
                }
            }
        }
        return Pair(current, ret)
    }

    fun start() {
        job = launch {
            try {
                looper()
            } catch (e: Exception) {
                DebugLog.logException("traffic", e)
            }
        }
    }

    fun close(scope: CoroutineScope) {
        // The flag is cleared before the wakeup so that the accept() it unblocks sees false and
        // breaks.
        running.set(false)
        sendWakeup()
        scope.launch {
            job?.cancelAndJoin()
            DebugLog.logMessage("traffic monitor") { "traffic monitor job.join() return" }
        }
    }

    suspend fun looper() {
        val statFile = TunnelPaths.instance.getAnalyseFile(context)
        val serverSocket = LocalSocket()
        // A leftover socket file at this path would make bind() fail, so it is removed first.
        statFile.delete()
        serverSocket.bind(
            LocalSocketAddress(
                statFile.absolutePath,
                LocalSocketAddress.Namespace.FILESYSTEM
            )
        )
        DebugLog.logMessage("traffic") { statFile.absolutePath }
        var clientSocket: LocalSocket? = null
        try {
            var localServer = LocalServerSocket(serverSocket.fileDescriptor)
            while (running.compareAndSet(true, true) && isActive) {
                try {
                    clientSocket = localServer.accept()
                    // The wakeup connection from close() ends the loop here without reading a
                    // report.
                    if (!running.compareAndSet(true, true))
                        break
                } catch (e: Exception) {
                    DebugLog.logError("traffic", e)
                    // EBADF while still running is retried after 400 ms with a fresh
                    // LocalServerSocket on the same descriptor.
                    if (e.message?.lowercase(Locale.ENGLISH)?.contains("ebadf") == true &&
                        running.compareAndSet(true, true)) {
                        delay(400)
                        localServer = LocalServerSocket(serverSocket.fileDescriptor)
                        continue
                    }
                }

                val stream = clientSocket?.inputStream
                // A missing stream or a short read throws, which the outer catch logs and which
                // ends the loop.
                if (stream!=null && stream.read(buffer) == buffer.size) {
                    val rx = statBuffer.getLong(0)
                    val tx = statBuffer.getLong(java.lang.Long.BYTES)
                    if (baseline.rxTotal != rx) {
                        baseline.rxTotal = rx
                        changed = true
                    }
                    if (baseline.txTotal != tx) {
                        baseline.txTotal = tx
                        changed = true
                    }
                    clientSocket?.close()
                } else
                    throw IOException("Unexpected traffic stat length")
            }
        } catch (e: Exception) {
            DebugLog.logError("traffic", e)
        }
        // Folds any totals received since the last poll into current before the sockets close.
        computeSpeed()
        // However the loop ended, the last client and the bound socket are closed.
        clientSocket?.close()
        serverSocket.close()
    }
}
