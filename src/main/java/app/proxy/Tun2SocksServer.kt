/*
 * Runs a native tun2socks binary through a process pool and hands it the VPN tunnel descriptor
 * over a filesystem Unix socket. startTun2Socks builds the command line from TunnelPaths, then
 * launches a coroutine that sends the descriptor. It also starts the process with a callback that
 * sends the descriptor again. sendFd retries the connection with growing delays and calls
 * onErrorAction when it gives up. launchStopWatcher cancels the send job in a scope the caller
 * supplies and then logs the stop.
 */
package app.proxy

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.ParcelFileDescriptor
import app.tunnel.config.TunnelPaths
import app.tunnel.util.DebugLog
import app.vpn.core.stop.StopLog
import app.tunnel.core.process.GuardedProcessPool as ProcessPool
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import kotlin.coroutines.CoroutineContext

/**
 * 概述:
 * 此文件旨在为Android应用的网络代理服务管理提供支持。
 * 通过使用Kotlin和Android框架的组件，它封装了一系列操作，包括启动tun2socks进程、
 * 处理文件描述符的发送、以及在协程中安全地处理进程的停止逻辑。
 */
class Tun2SocksServer(
    // 应用上下文，用于访问系统服务和资源
    private val context: Context,
    private val processPool: ProcessPool,
    private val fileDescriptor: ParcelFileDescriptor,
    private val onErrorAction: () -> Unit,
) : CoroutineScope {
    // 定义协程作用域的上下文，每次访问都会创建新的Job
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    // 用于保存发送文件描述符协程的Job对象
    private var job: Job? = null

    // 在给定作用域中启动协程，负责取消并等待相关Job结束
    fun launchStopWatcher(scope: CoroutineScope) {
        val job = coroutineContext[Job]!!
        scope.launch {
            // 取消并等待发送协程和当前上下文的Job结束后，打印停止日志
            this@Tun2SocksServer.job?.cancelAndJoin()
            job.cancelAndJoin()
            DebugLog.logMessage(PREFIX, StopLog)
        }
    }

    /**
     * The --sock-path value is the same path that sendFd connects to, and the MTU is fixed at
     * 1500.
     */
    fun startTun2Socks() {
        // 准备启动tun2socks进程的参数列表
        val localArgs = arrayListOf(
            // tun2socks进程的路径
            File(context.applicationInfo.nativeLibraryDir, "libbcde.so").absolutePath,
            "--netif-ipaddr",
            TunnelPaths.instance.getTunAddress(),
            "--socks-server-addr",
            TunnelPaths.instance.getLocalSocks5Address() + ":" + TunnelPaths.instance.getLocalSocks5Port(),
            "--tunmtu",
            1500.toString(),
            "--sock-path",
            TunnelPaths.instance.getFdPath(context),
            "--dnsgw",
            TunnelPaths.instance.getLocalDnsAddress() + ":" + TunnelPaths.instance.getLocalDnsPort(),
            "--loglevel",
            "none",
        )
            // This flag is appended after the list is built, so UDP relay is requested on every
            // start.
            localArgs.add("--enable-udprelay")


        // 发送文件描述符，并启动tun2socks进程，进程启动后再次发送文件描述符
        job = launch {
            DebugLog.logMessage(PREFIX, FdStartLog)
            sendFd(fileDescriptor.fileDescriptor)
        }
        processPool.startProcess(
            "libbcde.so",
            localArgs,
            context
        ) {
            // This is a second send, made from the pool's callback; each send opens its own socket
            // connection to the same path.
            sendFd(fileDescriptor.fileDescriptor)
        }
    }

    private suspend fun sendFd(
        fd: FileDescriptor,
    ) {
        // tries counts failed IOException attempts and sets the wait: 50 shl tries gives 50, 100,
        // 200 and so on up to 3200 ms.
        var tries = 0
        val path = try {
            // 尝试获取tun2socks使用的文件描述符路径
            TunnelPaths.instance.getFdPath(context)
        } catch (e: Exception) {
            DebugLog.logMessageWithError(PREFIX, FdFailLog, e)
            onErrorAction()
            // A failed path lookup is reported once, with no retry.
            return
        }
        while (true) {
            try {
                // 增加延迟，指数退避策略
                delay(50L shl tries)
                // 打开本地套接字并发送文件描述符
                LocalSocket().use { localSocket ->
                    localSocket.connect(
                        LocalSocketAddress(
                            path, LocalSocketAddress.Namespace.FILESYSTEM
                        )
                    )
                    localSocket.setFileDescriptorsForSend(arrayOf(fd))
                    // Android attaches the descriptors set above to the next write, so this single
                    // byte carries the descriptor across the socket.
                    localSocket.outputStream?.write(42)
                }
                return
            } catch (e: IOException) {
                // The send gives up on the seventh failure (tries is 6), after a total wait of
                // 50+100+200+400+800+1600+3200 = 6350 ms.
                if (tries > 5) {
                    DebugLog.logMessageWithError(PREFIX, FdFailLog, e)
                    onErrorAction()
                    return
                }
                tries += 1
            } catch (e: CancellationException) {
                // A stop cancels the send; that is no error to report.
                throw e
            } catch (e: Exception) {
                // 处理其他异常并调用错误回调函数
                DebugLog.logMessageWithError(PREFIX, FdFailLog, e)
                // Errors other than IO end the send at once, with no retry.
                onErrorAction()
                return
            }
        }
    }

    // 伴生对象提供日志标签和日志消息生成器
    companion object {
        /**
         * Tag passed with every log line written by this class.
         */
        private const val PREFIX = "tun2socks"

        /**
         * Log messages are passed as () -> String providers rather than as plain strings.
         */
        private object FdStartLog : () -> String {
            override fun invoke(): String {
                return "start sending fd"
            }
        }

        private object FdFailLog : () -> String {
            override fun invoke(): String {
                return "sending fd fail"
            }
        }
    }
}
