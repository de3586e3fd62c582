/*
 * Periodically checks, on every network the system reports, whether a lookup of a generated host
 * name answers with one fixed address, and calls a caller-supplied handler when a round finds no
 * such answer. start launches a job that waits and then runs looper. looper repeats rounds of
 * per-network probes raced through select until close clears the running flag and cancels that
 * job. The running flag is the only state that stops the loop, and the probe name counter is
 * shared by all instances.
 */
package app.proxy

import android.content.Context
import android.net.Network
import app.tunnel.util.DebugLog.logMessage
import app.tunnel.util.DebugLog.logMessageWithError
import app.tunnel.util.AppDirectories
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random

class DNSGuard(private val context: Context) : CoroutineScope {
    private var running = AtomicBoolean(true)
    private var job: Job? = null
    companion object {
        /**
         * Shared by every instance, so each probe name in the process gets a distinct suffix.
         */
        private val counter = AtomicInteger(0)
        fun nextCounter(): Int {return counter.incrementAndGet()}
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + Job()

    /**
     * Clears the flag first so a round in progress does not call the failure handler, then cancels
     * and waits for the job inside the caller's scope rather than blocking the caller.
     */
    fun close(scope: CoroutineScope) {
        logMessage("dnsguard") { " dnsguard starting return" }
        running.set(false)
        scope.launch {
            job?.cancelAndJoin()
            logMessage("dnsguard") { " dnsguard job return" }
        }
    }

    suspend fun looper(
        onDnsGuardFail: (CoroutineScope) -> Unit
    ) {
        val resolvedHosts: MutableList<InetAddress> = mutableListOf()
        val allNetworks: MutableList<Network> = mutableListOf()
        var startTime = 0L
        // compareAndSet(true, true) succeeds only while running is still true, so it acts as a
        // read of the flag.
        while (running.compareAndSet(true, true)) {
            var timeCounter = 10_000L
            delay(timeCounter)
            allNetworks.clear()
            run {
                val manager = AppDirectories.connectivityManager(context)
                // A missing manager yields no networks, which makes the round count as a failure.
                val networks = manager?.allNetworks ?: emptyArray()
                allNetworks.addAll(networks)
            }
            logMessage("dnsguard") { " all networks size=${allNetworks.size}"}

            resolvedHosts.clear()
            startTime = System.currentTimeMillis()
            val total = allNetworks.size
            val failCount = AtomicInteger(0)

            val deferreds = allNetworks.map { network ->
                GlobalScope.async(Dispatchers.IO, start = CoroutineStart.LAZY) {
                    var result: InetAddress? = null
                    val executionStart = System.currentTimeMillis()
                    try {
                        logMessage("dnsguard") { " start find test vpn host on network=${network.toString()}"}
                        // The random prefix plus the counter makes each query name unique.
                        val randomBits = "${Random.nextInt(10_000)}VB2XLIGHTXCOMXY"
                        val uid = nextCounter()
                        val q = "$randomBits$uid"
                        // Probe lookup; only an answer of 172.19.0.3 counts as success
                        val answers: Array<InetAddress> = network.getAllByName(q)
                        when (val candidate = answers.lastOrNull {it.hostAddress == "172.19.0.3"}) {
                            null -> throw IllegalArgumentException("not the correct dns ip")
                            else -> {
                                logMessage("dnsguard") { " find test vpn host on network=$network and host=${candidate.hostName} address=${candidate.hostAddress}"}
                                result = candidate
                            }
                        }
                    } catch (ex: Exception) {
                        // The probe whose failure brings the count up to the number of networks
                        // returns null at once. Earlier failures hold until 30 s after their own
                        // start, so a slower success can still win the select. Example: with three
                        // networks failing at 1 s, 2 s and 4 s, the first two wait until 30 s and
                        // the third returns null at 4 s, ending the round as a failure.
                        if (failCount.incrementAndGet() >= total) return@async null
                        logMessage("dnsguard") { " find test vpn host on network=$network error time=${System.currentTimeMillis() - startTime}"}
                        val elapsed = System.currentTimeMillis() - executionStart
                        val timeToWait = 30000L
                        if (elapsed < timeToWait) delay(timeToWait - elapsed)
                    }
                    result
                }
            }

            // Takes the result of whichever probe finishes first; with no network there is none.
            // The probes still waiting are cancelled once the round is decided or the guard closes.
            val result = try {
                if (deferreds.isEmpty()) null else select<InetAddress?> {
                    deferreds.forEach { deferred -> deferred.onAwait { value -> value } }
                }
            } finally {
                deferreds.forEach { it.cancel() }
            }
            // resolvedHosts is cleared each round, so it holds at most this round's answer.
            if (result != null) {
                resolvedHosts.add(result)
            }
            val resolvedDns = resolvedHosts.firstOrNull { it.hostAddress == "172.19.0.3" }
            logMessage("dnsguard") { "find test dns ${if (resolvedDns == null) "fail" else "success"} time=${System.currentTimeMillis() - startTime}"}
            // Skipped when close ran during the round; the handler receives this guard as its
            // scope.
            if (resolvedDns == null && running.get()) {
                logMessage("dnsguard") { " start restore dns guard"}
                onDnsGuardFail(this)
                logMessage("dnsguard") { " end restore dns guard"}
            }
        }
        logMessage("dnsguard") {" dnsguard looper return"}
    }

    fun start(onDnsGuardFail: (CoroutineScope) -> Unit) {
        // The 10 s wait here adds to looper's own 10 s wait, so the first probe runs about 20 s
        // after start. Cancellation by close also ends up in this catch and is logged as an
        // exception.
        job = launch(start = CoroutineStart.DEFAULT, context = Dispatchers.IO) {
            try {
                delay(10_000)
                looper(onDnsGuardFail)
            }  catch (ex: Exception) {
                logMessageWithError("dnsguard", {" start job exception"}, ex)
            }
        }
    }
}
