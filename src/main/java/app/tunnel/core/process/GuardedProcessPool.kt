/*
 * Each program name maps to a Guard holding its loop job and its current Process. startProcess
 * replaces any guard of that name, then a lazy loop starts the program, waits for its exit code
 * through a channel and starts it again. stopProcess and close take guards out of the map before
 * cancelling and destroying, so the name is free at once.
 */
package app.tunnel.core.process

import android.content.Context
import app.tunnel.util.DebugLog
import app.vpn.core.guard.processWaitTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Runs the tunnel's native programs and keeps them up: a program that exits is started again
 * after a second, and [onRestart] runs after every start. A program that keeps dying within a
 * second of its start is given up, and [onExit] reports it.
 */
class GuardedProcessPool(private val onExit: () -> Unit) : CoroutineScope {
    /**
     * With a SupervisorJob, one program's loop failing does not cancel the other programs' loops.
     */
    override val coroutineContext = Dispatchers.IO + SupervisorJob()

    /**
     * process is volatile because the loop writes it on an IO thread while stopProcess and close
     * read it from other threads.
     */
    private class Guard(val job: Job) {
        @Volatile
        var process: Process? = null
    }

    private val guards = ConcurrentHashMap<String, Guard>()

    fun startProcess(name: String, args: List<String>, context: Context, onRestart: (suspend () -> Unit)? = null) {
        // A running program of the same name is cancelled and destroyed before the new loop is
        // made.
        stopProcess(name)
        var guard: Guard? = null
        // LAZY keeps the loop from running before guard is assigned and put in the map, since the
        // loop writes each new process into guard.
        val job = launch(start = kotlinx.coroutines.CoroutineStart.LAZY) {
            var quickFailures = 0
            while (isActive) {
                val startTime = System.currentTimeMillis()
                val process = ProcessBuilder(args).directory(context.noBackupFilesDir)
                    .redirectErrorStream(true)
                    .redirectOutput(File(context.noBackupFilesDir, "$name.log"))
                    .start()
                guard?.process = process
                DebugLog.logMessage(TAG) { "started $name: ${args.joinToString(" ")}" }
                // The callback runs in its own child coroutine, so a slow one does not delay
                // waiting for the exit.
                onRestart?.let { launch { it() } }
                // A one-slot channel filled by the waiter child; receive suspends the loop until
                // the program exits.
                val exit = Channel<Int>(1)
                launch { exit.processWaitTask(process) }
                val code = exit.receive()
                DebugLog.logMessage(TAG) { "$name exited with $code" }
                // A run under 1000 ms counts as quick and any longer run resets the count, so five
                // quick exits in a row, such as crashes at 200 ms each, give up.
                quickFailures = if (System.currentTimeMillis() - startTime < 1000) quickFailures + 1 else 0
                if (quickFailures >= 5) {
                    // Giving up frees the name and tells onExit; the loop ends with no restart.
                    guards.remove(name)
                    onExit()
                    return@launch
                }
                delay(1000)
            }
        }
        // Registered before start, so a stopProcess call right after this one finds the guard.
        guard = Guard(job)
        guards[name] = guard
        job.start()
    }

    /**
     * Removing first means a second stop finds nothing; destroying the program lets its blocked
     * waiter return.
     */
    fun stopProcess(name: String) {
        guards.remove(name)?.let { guard ->
            guard.job.cancel()
            guard.process?.destroy()
        }
    }

    /** Stops every program; the returned job ends once they have all exited. */
    fun close(scope: CoroutineScope): Job = scope.launch {
        // Guards are copied and cleared up front, and the loop below works only on the copy.
        val stopped = guards.values.toList()
        guards.clear()
        withContext(Dispatchers.IO) {
            for (guard in stopped) {
                // The program goes first: its waiter blocks until it exits, and the job with it.
                guard.job.cancel()
                guard.process?.let { process ->
                    process.destroy()
                    // Three seconds for a normal exit, then a forced kill.
                    if (!process.waitFor(3, TimeUnit.SECONDS)) process.destroyForcibly()
                }
                // Waits until the cancelled loop and its children have finished.
                guard.job.join()
            }
        }
    }

    companion object {
        private const val TAG = "GuardedProcessPool"
    }
}
