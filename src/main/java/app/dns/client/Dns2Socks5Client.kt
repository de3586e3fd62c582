/*
 * Runs a local DNS endpoint that answers queries either from an in-memory address cache kept per
 * proxy or by forwarding them through a SOCKS5 server to a remote DNS server. start binds a
 * non-blocking UDP socket and registers it with a ChannelWaiter, which calls handlePacket for each
 * readable datagram. handlePacket resolves the query in a coroutine and sends the reply back to
 * the sender. resolve tries lookupHost first; otherwise it calls forward over TCP or UDP and
 * passes the answer to cacheAnswers. Entries older than 40 minutes are queued for drainLoop to
 * re-query in the background, and shutdown stops the loops, jobs, channel and executors in order.
 */
package app.dns.client

import android.text.TextUtils
import app.tunnel.util.DebugLog as TLogger
import com.miderex.core.model.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.CNAMERecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import kotlin.jvm.internal.Ref
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random

/**
 * Implements CoroutineScope itself. The getHost and insertHost callbacks are consulted only when
 * useLocalResolver is true, while logHost and resolver are only handed out through getters.
 */
@OptIn(DelicateCoroutinesApi::class)
class Dns2Socks5Client(localResolver: suspend (String) -> Array<InetAddress>?,
                       private val remoteDns: DnsServer,
                       private val socks5Server: SocketAddress,
                       hosts: HostMap,
                       private var resolver: Regex?,
                       private var proxy: Proxy,
                       private var getHost: (String, String) -> List<String>?,
                       private var insertHost: (String, String, List<String>) -> Unit,
                       private val logHost: (String) -> Unit): CoroutineScope {

    /**
     * The bound UDP socket, stored by start so shutdown can close it; it is null before start.
     */
    private var channel: DatagramChannel? = null

    /**
     * When true, cache misses are filled from getHost and fresh answers are written back through
     * insertHost.
     */
    private var useLocalResolver = false

    var verbose = false

    /**
     * Selects the transport forward uses to reach the remote server through socks5Server: TCP when
     * true, otherwise a UDP datagram.
     */
    var useTcp = true

    /**
     * Cleared by shutdown; the drain loop, handlePacket and each reply send loop check it to stop.
     */
    private var running = true

    /**
     * Readiness helper: forward and the reply loop suspend on it for channel events, and start
     * registers the listening socket with it.
     */
    private val waiter = ChannelWaiter()

    /**
     * Jobs launched by handlePacket, kept so shutdown can cancel and join each one because they
     * share no common parent Job.
     */
    private var handlePackets = ConcurrentLinkedQueue<Job>()

    /**
     * A single-thread dispatcher; the drain loop runs on it, and it is closed at the end of
     * shutdown.
     */
    private var syncScope = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * A new Job is created on every access, so each launch from this scope gets its own unlinked
     * parent, and cancelling one does not cancel the others.
     */
    override val coroutineContext: CoroutineContext
        get() = syncScope + Job()

    private val bufferPool by lazy { BufferPool() }

    private var cacheEnabled = true

    /**
     * Cached IPv4 address strings keyed by the hash of host name plus proxy name, so each proxy
     * keeps separate entries for the same host.
     */
    private val hostCacheIpMap = ConcurrentHashMap<Int, List<String>>()

    /**
     * The time in milliseconds when a host's answer was last cached with isRandom set; lookupHost
     * measures expiry and refresh from it.
     */
    private val hostUpdateTimeMap = ConcurrentHashMap<Int, Long>()

    /**
     * CNAME targets seen for a host, returned as CNAME records alongside the cached addresses.
     */
    private val hostCacheAlias = ConcurrentHashMap<Int, List<String>>()

    // hosts whose cached answers are due for a refresh
    private var hostRefreshQueue = ConcurrentLinkedQueue<String>()

    init {
        emptyList<String>()
        listOf(Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L),
            Record.newRecord(Name.fromString("www.google.com."), 1, 1, 120L))
        LinkedHashSet<Job>()
    }

    private val workerScope = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * Returns a wire-format response, either in requestBuffer or in a buffer from the pool.
     * Unparseable input is forwarded byte for byte and never cached. When padding applies,
     * refreshAlias is false, so cacheAnswers records neither CNAME targets nor an update time.
     */
    suspend fun resolve (requestBuffer: ByteBuffer): ByteBuffer {
        val request = try {
            Message(requestBuffer)
        } catch (e: IOException) {
            TLogger.loge(TAG, { "forward unparsed request" }, e)
            return forward(requestBuffer)
        }
        var host = ""
        var refreshAlias = true
        var needCache = true
        val byteBuffer = coroutineScope {
            host = request.question.name.toString(true)
            // On a hit, the reply is encoded into requestBuffer itself, overwriting the query
            // bytes.
            val cached = lookupHost(host, request, requestBuffer)
            if (cached != null) {
                needCache = false
                cached
            } else {
                if (needPadding(request)) {
                    refreshAlias = false
                    padRequest(request, requestBuffer)
                }
                forward(requestBuffer)
            }
        }
        if (cacheEnabled && needCache) {
            cacheAnswers(host, byteBuffer, refreshAlias)
        }
        return byteBuffer
    }

    /**
     * Parses a forwarded reply and stores its distinct A addresses for the question under the
     * current proxy. When isRandom is set, it also stores the CNAME targets and the current time.
     * Nothing is stored when the answer holds no A record, and parse errors are only logged.
     */
    private fun cacheAnswers(question: String, answers: ByteBuffer, isRandom: Boolean) {
        val canonicalNames = ArrayList<String>()
        val addressStrings = ArrayList<String>()
        val aliasStrings = ArrayList<String>()
        canonicalNames.add(question)
        try {
            // compact followed by flip keeps the unread bytes and rewinds to them. A buffer at
            // position 0 with limit 120 ends at position 0 with limit 120, while one at position
            // 20 ends holding its last 100 bytes from offset 0. Parsing a duplicate leaves this
            // buffer's position where the caller expects it.
            answers.compact().flip()
            for (record in Message(answers.duplicate()).getSection(Section.ANSWER)) {
                if (record is ARecord) {
                    val address = record.address
                    record.name
                    if (address != null && !addressStrings.contains(address.hostAddress)) {
                        addressStrings.add(address.hostAddress)
                    }
                } else if (record is CNAMERecord && isRandom) {
                    // toString(false) keeps the trailing dot, so getMessage later parses the alias
                    // as an absolute name.
                    aliasStrings.add(record.target.toString(false))
                }
            }

            if (addressStrings.isNotEmpty()) {
                if (aliasStrings.isNotEmpty()) {
                    hostCacheAlias[(question + proxy.name).hashCode()] = aliasStrings
                }
                // canonicalNames only ever holds the question, so this stores the address list
                // under the question's key.
                for (q in canonicalNames) {
                    hostCacheIpMap[(q + proxy.name).hashCode()] = addressStrings
                }
                if (isRandom) {
                    TLogger.logInfo(TAG) {
                        "${proxy.name} refresh ${question}'s dns cache" +
                                "ips=${addressStrings.joinToString { it }}"
                    }
                    hostUpdateTimeMap[(question + proxy.name).hashCode()] = System.currentTimeMillis()
                }
                if (useLocalResolver) {
                    // A null proxy name is passed as an empty string here, whereas the cache keys
                    // concatenate the null as the text "null".
                    insertHost(question, proxy.name ?: "", addressStrings)
                }
            }
        } catch (e: Exception) {
            TLogger.loge(TAG, { "cache dns answers fail" }, e)
        }
    }

    fun setProxy(proxy: Proxy) {
        this.proxy = proxy
    }

    /**
     * Returns right after launching a loop on syncScope. While running, the loop polls
     * hostRefreshQueue once a second and starts an IO coroutine for each queued host to re-query
     * it. Each refresh gets 10 seconds; on failure or timeout the host is put back in the queue
     * and retried on a later poll.
     */
    private suspend fun drainLoop() {
        GlobalScope.launch(syncScope) {
            while (running) {
                val keys = hostRefreshQueue.poll()
                if (keys == null) {
                    delay(1000)
                    continue
                }
                GlobalScope.launch(Dispatchers.IO) {
                    var backBuffer = bufferPool.borrow()
                    try {
                        backBuffer = withTimeout(10000L) {
                            // Builds a fresh query of type 1 (A) and class 1 (IN) for the host as
                            // an absolute name; the 2400 s TTL on a question record is not written
                            // to the wire. forward returns this same buffer, so the finally block
                            // releases the borrowed one.
                            backBuffer.put(Message.newQuery(Record.newRecord(Name.fromString("$keys."),
                                1, 1, 2400L)).toWire()).flip()
                            forward(backBuffer)
                        }
                        // Passing true stamps the update time, restarting the 40-minute refresh
                        // clock for this host.
                        cacheAnswers(keys, backBuffer, true)
                    } catch (e: Exception) {
                        TLogger.logInfo(TAG) { "$keys refresh fail for ${e.message}" }
                        hostRefreshQueue.add(keys)
                    } finally {
                        bufferPool.release(backBuffer)
                    }
                }
            }
        }
    }

    /**
     * Sends request from offset 0 up to its limit and reuses the same buffer for the reply,
     * returning that buffer. use closes the channel on every exit, including cancellation.
     */
    suspend fun forward(request: ByteBuffer): ByteBuffer {
        request.position(0)
        if (!useTcp) {
            DatagramChannel.open().use { channel ->
                channel.configureBlocking(false)
                waiter.await(channel, SelectionKey.OP_WRITE)
                // check throws IllegalStateException if the non-blocking send wrote nothing, which
                // ends this query.
                check(channel.send(remoteDns.wrapUdpRequest(request), socks5Server) > 0)
                request.clear()
                // Datagrams from any address other than socks5Server are discarded, and the wait
                // resumes.
                while (isActive) {
                    waiter.await(channel, SelectionKey.OP_READ)
                    if (channel.receive(request) == socks5Server) {
                        break
                    }
                    request.clear()
                }
                request.flip()
                remoteDns.unwrapUdpResponse(request)
                return request
            }
        }
        SocketChannel.open().use { channel ->
            channel.configureBlocking(false)
            channel.connect(socks5Server)
            val tcpRequest = remoteDns.wrapTcpRequest(request)
            // finishConnect returns false while the non-blocking connect is still pending, so the
            // loop suspends until OP_CONNECT fires.
            while (!channel.finishConnect()) {
                waiter.await(channel, SelectionKey.OP_CONNECT)
            }
            // Writes until the wrapped request is fully sent, suspending for writability after
            // each partial write.
            while (channel.write(tcpRequest) >= 0 && tcpRequest.hasRemaining()) {
                waiter.await(channel, SelectionKey.OP_WRITE)
            }
            request.clear()
            // Reading is delegated to remoteDns, which receives a raw read callback and a callback
            // that suspends until the channel is readable.
            remoteDns.readTcpResponse(request, { channel.read(it) },
                { waiter.await(channel, SelectionKey.OP_READ) })
            return request
        }
    }

    /**
     * Invoked by the waiter when the listening socket is readable. It reads one datagram into a
     * pooled buffer and prunes finished jobs from handlePackets. It then resolves and replies in a
     * separate IO coroutine, so the waiter's callback returns at once.
     */
    internal fun handlePacket(channel: DatagramChannel) {
        if (!running) {
            return
        }
        val requestBuffer = bufferPool.borrow()
        val senderAddress = channel.receive(requestBuffer)
        requestBuffer.flip()
        val iterator = handlePackets.iterator()
        while (iterator.hasNext()) {
            val job = iterator.next()
            if (!job.isActive) {
                iterator.remove()
            }
        }
        TLogger.logInfo(TAG) { "handle packet size is ${handlePackets.size}" }
        handlePackets.add(launch(Dispatchers.IO) {
            var response: ByteBuffer? = null
            try {
                // The continuation receives the client, the parsed request and the raw buffer; any
                // exception is logged and treated as no response.
                response = Dns2Socks5ResolveContinuation(this@Dns2Socks5Client, Ref.ObjectRef(),
                    Message(requestBuffer.duplicate()), requestBuffer, Ref.BooleanRef(), Ref.BooleanRef()).resolve(this)
            } catch (e: Exception) {
                TLogger.loge(TAG, e)
            }
            // With no response, the request buffer goes back to the pool and nothing is sent.
            if (response == null) {
                bufferPool.release(requestBuffer)
                return@launch
            }
            val size = response.limit() - response.position()
            TLogger.logInfo(TAG) { "send $size bytes of $response" }
            var sent = 0
            // retry is true when a send wrote nothing, and a throwing send counts as no retry. The
            // loop exits only once sent reaches size; for example, size 80 needs sends totalling
            // 80. Until then it waits for OP_WRITE and tries again, stopping early only if running
            // is cleared.
            while (running) {
                val retry = try {
                    val count = channel.send(response, senderAddress)
                    sent += count
                    count <= 0
                } catch (e: Exception) {
                    TLogger.loge(TAG, e)
                    false
                }
                if (!retry && sent >= size) {
                    break
                }
                waiter.await(channel, SelectionKey.OP_WRITE)
            }
            bufferPool.release(response)
        })
    }

    /**
     * Clears running at once, then tears down in the caller's scope. The waiter is stopped and
     * joined before pending jobs are cancelled and joined, and the dispatchers are closed last,
     * after the jobs that ran on their threads have finished.
     */
    fun shutdown(scope: CoroutineScope) {
        running = false
        scope.launch {
            workerScope.cancel()
            waiter.stop(this).join()
            for (job in handlePackets) {
                job.cancelAndJoin()
            }
            channel?.close()
            bufferPool.clear()
            syncScope.close()
            workerScope.close()
            TLogger.logInfo("dns2socks5client") { "shutdown" }
        }
    }

    /**
     * Starts background refreshing when caching is on. It then binds a non-blocking UDP socket
     * with address reuse to socket5 and registers it for OP_READ, so each incoming datagram
     * reaches handlePacket.
     */
    suspend fun start(socket5: SocketAddress) {
        if (cacheEnabled) {
            drainLoop()
        }
        val channel = DatagramChannel.open()
        TLogger.logInfo(TAG) { "start dns server" }
        channel.apply {
            configureBlocking(false)
            socket().reuseAddress = true
            socket().bind(socket5)
        }
        waiter.register(channel, SelectionKey.OP_READ) { handlePacket(channel) }
        this.channel = channel
    }

    // pads the request with 20..79 copies of its question
    private fun padRequest(request: Message, buffer: ByteBuffer): ByteBuffer {
        // toWire(512) limits the encoding to 512 bytes. The result replaces the buffer's contents
        // and is flipped for reading.
        val count = Random.nextInt(60) + 20
        for (i in 0 until count) {
            val question = request.question
            // Each copy uses the question's name with type 1 (A) and class 1 (IN), whatever the
            // original question type.
            request.addRecord(Record.newRecord(question.name, 1, 1, 120L), Section.QUESTION)
        }
        val bytes = request.toWire(512)
        TLogger.logInfo(TAG) { "padded request size is ${bytes.size}" }
        buffer.clear()
        buffer.put(bytes).flip()
        return buffer
    }

    /**
     * Builds a cached answer for an A query and writes it into backBuffer or a pooled buffer; it
     * returns null so the caller forwards the query instead.
     */
    private fun lookupHost(hostString: String, requestMessage: Message, backBuffer: ByteBuffer?): ByteBuffer? {
        // Only A queries are answered from the cache, which holds IPv4 addresses.
        if (TextUtils.isEmpty(hostString) || requestMessage.question.type != Type.A) {
            return null
        }
        var hosts = hostCacheIpMap[(hostString + proxy.name).hashCode()]
        // A host with no recorded update time uses the current time, so its entry neither expires
        // nor gets queued for refresh.
        val ts = hostUpdateTimeMap[(hostString + proxy.name).hashCode()] ?: System.currentTimeMillis()
        // cached ips expire after an hour and are queued for refresh after 40 minutes
        if (hosts != null && System.currentTimeMillis() - ts > 3600L * 1000L) {
            hosts = null
        }
        // Example: an entry cached 45 minutes ago is 2700 s old, past 2400 s, so it is served and
        // the host is queued. At 61 minutes the list is dropped and rebuilt below.
        val isRandomly = System.currentTimeMillis() - ts > 2400L * 1000L
        if (hosts == null) {
            hosts = if (useLocalResolver) {
                getHost(hostString, proxy.name ?: "")?.filter { x -> x.trim().isNotEmpty() }
            } else {
                emptyList()
            }
        }
        if (hosts == null) {
            hosts = emptyList()
        }
        // Whatever list results, even an empty one, replaces the stored entry, so an expired entry
        // is overwritten.
        hostCacheIpMap[(hostString + proxy.name).hashCode()] = hosts
        System.currentTimeMillis()
        val messageList = hosts.map {
            // Strings stored by cacheAnswers are numeric addresses from hostAddress, which
            // getByName parses without a lookup.
            InetAddress.getByName(it)
        }

        if (messageList.isNotEmpty()) {
            TLogger.logInfo(TAG) {
                "find $hostString's dns response in ${proxy.name}'s memory cache ips = " +
                        "${hosts.joinToString { it }} alias = ${hostCacheAlias[(hostString + proxy.name).hashCode()]}"
            }
        }
        if (messageList.isNotEmpty()) {
            if (isRandomly) {
                hostRefreshQueue.add(hostString)
            }
            // The buffer must be cleared first because encodeInto writes at the current position.
            backBuffer?.clear()
            return Companion.encodeInto(
                requestMessage,
                messageList,
                hostCacheAlias[(hostString + proxy.name).hashCode()],
                result = backBuffer ?: bufferPool.borrow()
            )
        }
        return null
    }

    private fun needPadding(request: Message): Boolean {
        return false
    }

    // Members the resolve path (Dns2Socks5ResolveContinuation, RemoteResolveCoroutine) reads.
    fun getProxy(): Proxy = proxy

    fun getLogHost(): (String) -> Unit = logHost

    fun isRunning(): Boolean = running

    fun getHostSource(): Regex? = resolver

    companion object {
        private const val TAG = "dnsdns"

        /**
         * Pass-throughs that let code outside the class reach the private waiter, the cache flag,
         * and the lookup and padding methods.
         */
        fun getWaiter(client: Dns2Socks5Client): ChannelWaiter = client.waiter

        fun isCacheEnabled(client: Dns2Socks5Client): Boolean = client.cacheEnabled

        fun lookupHostOf(client: Dns2Socks5Client, host: String, request: Message, buffer: ByteBuffer?): ByteBuffer? =
            client.lookupHost(host, request, buffer)

        fun shouldDropOf(client: Dns2Socks5Client, request: Message): Boolean = client.needPadding(request)

        /**
         * Calls padRequest, which rewrites the buffer with the padded request.
         */
        fun writeResponseOf(client: Dns2Socks5Client, request: Message, buffer: ByteBuffer): ByteBuffer =
            client.padRequest(request, buffer)

        fun buildReply(request: Message): Message = prepareDnsResponse(request)

        /** [encodeInto] with no time to live given; the buffer is cleared first. */
        fun writeMessage(request: Message, addresses: Iterable<InetAddress>, aliasList: List<String>?, buf: ByteBuffer): ByteBuffer =
            encodeInto(request, addresses, aliasList, result = buf.apply { clear() })

        /**
         * Appends the encoded reply at the buffer's current position and flips it, so callers must
         * clear the buffer first. ByteBuffer.put throws BufferOverflowException when the reply
         * does not fit. The default TTL of 2400 s matches the 40-minute refresh threshold in
         * lookupHost.
         */
        fun encodeInto(
            request: Message,
            addresses: Iterable<InetAddress>,
            aliasList: List<String>? = emptyList(),
            ttl: Long = 2400L,
            result: ByteBuffer
        ): ByteBuffer = result.put(getMessage(request, addresses, aliasList, ttl)).apply { flip() }

        /**
         * Builds the reply header from the request and sets RA. It then adds one A or AAAA record
         * per address and one CNAME per alias, all owned by the question name with the given TTL.
         * Any other address type throws IllegalStateException, and a null alias list adds no CNAME
         * records.
         */
        fun getMessage(
            request: Message,
            addresses: Iterable<InetAddress>,
            aliasList: List<String>?,
            ttl: Long
        ): ByteArray {
            val answerMessage = prepareDnsResponse(request)
            answerMessage.header.setFlag(Flags.RA.toInt())
            for (address in addresses) {
                answerMessage.addRecord(when (address) {
                    is Inet4Address -> ARecord(answerMessage.question.name, DClass.IN, ttl, address)
                    is Inet6Address -> AAAARecord(answerMessage.question.name, DClass.IN, ttl, address)
                    else -> throw IllegalStateException("Unsupported address $address")
                }, Section.ANSWER)
            }
            if (aliasList != null) {
                for (alias in aliasList) {
                    answerMessage.addRecord(
                        CNAMERecord(
                            answerMessage.question.name,
                            DClass.IN,
                            ttl,
                            Name.fromString(alias)
                        ), Section.ANSWER
                    )
                }
            }
            return answerMessage.toWire()
        }

        /**
         * Copies the request ID so the client can match the reply, and copies the question record
         * when present; dnsjava returns null for a message with no question.
         */
        private fun prepareDnsResponse(request: Message): Message {
            val reply = Message(request.header.id)
            reply.header.setFlag(Flags.QR.toInt())
            if (request.header.getFlag(Flags.RD.toInt())) {
                // Set the RD flag if we saw RD in the message
                reply.header.setFlag(Flags.RD.toInt())
            }
            if (!request.header.getFlag(Flags.CD.toInt())) {
                // Set AD unless the client set CD
                reply.header.setFlag(Flags.AD.toInt())
            }
            val question: Record? = request.question
            if (question != null) {
                reply.addRecord(question, Section.QUESTION)
            }
            return reply
        }
    }
}
