/*
 * Runs a local-socket server that takes file descriptors sent by clients over a
 * filesystem-namespace socket, passes each to VpnService.protect and answers with one status byte.
 * start launches looper on the IO dispatcher, and looper accepts one connection at a time. close
 * clears the shared running flag, then connects once through unblockServer so the blocked accept
 * returns and the loop can see the flag. After that it cancels and joins the stored job.
 */
package app.proxy

import kotlinx.coroutines.Dispatchers
import android.annotation.SuppressLint
import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.Build
import android.system.ErrnoException
import android.system.Os
import app.tunnel.config.TunnelPaths
import app.tunnel.util.DebugLog
import java.io.FileDescriptor
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ProtectWorker(
        val context: Context,
        val vpnService: VpnService
) : CoroutineScope {

    private var job: Job? = null
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Starts true and only close sets it false; compareAndSet(true, true) below serves as a read
     * that succeeds only while it is still true.
     */
    private val running = AtomicBoolean(true)

    // Reads the raw fd number held by a FileDescriptor
    @get:SuppressLint("DiscouragedPrivateApi")
    private val getIntMethod by lazy { FileDescriptor::class.java.getDeclaredMethod("getInt\$") }

    /**
     * Each access builds a new Job, so the launch in start gets no shared parent; the returned job
     * is kept in job and cancelled directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + Job()

    // Connects to the protect socket so that a blocked accept() returns
    fun unblockServer() {
        try {
            val client = LocalSocket(LocalSocket.SOCKET_STREAM)
            client.connect(LocalSocketAddress(TunnelPaths.instance.getProtectFile(context).absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
            // If the server is still running, this byte is read as a request with no descriptor,
            // so protect is skipped and the reply is 1.
            client.outputStream.write(0)
            client.close()
        } catch (e: Exception) {
            DebugLog.logError("worker", e)
        }
    }


    fun start() {
        job = launch(Dispatchers.IO) {
            try {
                looper()
            } catch (e: Exception) {
                DebugLog.logError("worker", e)
            }
        }

    }

    fun close(coroutineScope: CoroutineScope) {
        running.set(false)
        unblockServer()
        // close returns at once; the cancel and join run in the caller's scope, after
        // unblockServer has already woken the accept.
        coroutineScope.launch {
            DebugLog.logMessage("protect worker") {
                "start protect worker job.join() return thread=${Thread.currentThread().id}"
            }
            job?.cancelAndJoin()
            DebugLog.logMessage("protect worker") {
                "protect worker job.join() return"
            }
        }
    }

    private suspend fun looper() {
        val protectFile = TunnelPaths.instance.getProtectFile(context)
        // Binding to a filesystem path fails if the path exists, so a stale socket file is removed
        // first.
        protectFile.delete()
        val server = LocalSocket()
        server.bind(LocalSocketAddress(protectFile.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))

        try {
            var serverSocket = LocalServerSocket(server.fileDescriptor)
            var socket: LocalSocket? = null
            while (running.compareAndSet(true, true) && isActive) {
                try {
                    socket = serverSocket.accept()
                    // Rechecks the flag so the wake-up connection from unblockServer ends the loop
                    // instead of being handled.
                    if (!running.compareAndSet(true, true)) break
                } catch (e: Exception) {
                    // The socket of an earlier request is closed; nothing was accepted this time.
                    socket = null
                    DebugLog.logMessage("worker") {
                        "server accept fail with e=${e.message}"
                    }
                    // On an EBADF error while still running, waits 400 ms and wraps the same bound
                    // descriptor again. Other errors leave socket null, so the rest of the pass
                    // does nothing.
                    if (e.message?.lowercase(Locale.ENGLISH)?.contains("ebadf") == true && running.compareAndSet(true, true)) {
                        delay(400)
                        serverSocket = LocalServerSocket(server.fileDescriptor)
                        continue
                    }
                }

                // Reads the byte first because ancillary descriptors arrive only along with
                // received data.
                val asciiChar = socket?.inputStream?.read()

                val fileDescriptors = socket?.ancillaryFileDescriptors
                val size = fileDescriptors?.size
                val fd = fileDescriptors?.let { it.firstOrNull() }
                // Only the first descriptor is used; its raw int is read through reflection
                // because protect takes an int.
                val invokeFd = fd?.let { getIntMethod.invoke(it) as Int }
                val success = invokeFd?.let { vpnService.protect(it) } ?: false
                if (!success) {
                    DebugLog.logMessage("worker") {
                        "got ascii char: ${asciiChar?.toChar()} size is $size invokeFd is $invokeFd success is $success"
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // The received descriptor is this process's own copy, so it is closed
                        // whether or not protect succeeded.
                        fd?.let { Os.close(it) }
                    } catch (e: ErrnoException) {
                        DebugLog.logError("worker", e)
                    }

                }
                // Replies 0 when the fd was protected, 1 otherwise
                socket?.let {
                    try {
                        it.outputStream?.write((if (success) 0 else 1))
                    } catch (e: Exception) {
                        DebugLog.logError("worker", e)
                    } finally {
                        try {
                            it.close()
                        } catch (e: Exception) {
                            DebugLog.logError("worker", e)
                        }

                    }

                }
            }
            // Reached only after the flag or cancellation ends the loop.
            serverSocket.close()
            socket?.close()
        } catch (e: Exception) {
            DebugLog.logError("worker", e)
            // The bound socket holds the listening descriptor.
            server.close()
        }

    }

}
