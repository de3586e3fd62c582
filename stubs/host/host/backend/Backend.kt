/*
 * Stand-in for the app's backend servers (the `.example` hosts): one small local HTTP server on
 * 127.0.0.1. It serves the remote config it holds, the server list of servers.json (each `conf`
 * encrypted with the AES stand-in's scheme, the API answer encrypted as a whole), the proxies'
 * port-800 status and per-package list, the analytics rows (kept decoded), the turntable's spin
 * verification (a reward of 1 to 3 uses) and invite list, and keeps every request body it is sent
 * (statistics, feedback) so a run can see what the app uploaded. start() points the app's addresses at it
 * through the endpoint setting (system properties `endpoint.<host>`). Its servers all point at
 * one shadowsocks server on 127.0.0.1 (see Shadowsocks).
 */
package host.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jallero.aesjni.AESEncrypt
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Backend {
    private val hosts = listOf("api.vpn-backend.example", "l.vpn-backend.example", "api.example", "cdn.example")

    /** Remote-config groups as the remote-config SDK serves them: group -> key -> value. */
    val remoteConfig: MutableMap<String, Map<String, Any>> = ConcurrentHashMap(
        mapOf(
            "fun_app_base" to mapOf("splash_page_time" to 1000, "check_update_cd" to 30, "show_wheel_guide_enter_app_times" to 3),
            "fun_connection" to mapOf("connect_server_timeout" to 20, "connected_delay_time" to 1),
            "fun_rate_dialog" to mapOf("new_user_day" to 0, "launch_interval_time" to 0),
            "fun_update" to mapOf("version_code" to 351, "title" to "Version 1.0.351", "description" to "Faster connects.", "banner" to ""),
        )
    )

    /** A request the backend received. */
    class Request(val path: String, val query: String?, val body: String)

    /** Every request received, in arrival order. */
    val received: MutableList<Request> = CopyOnWriteArrayList()

    /** While false the server list API answers 503, as a backend that is down. */
    @Volatile
    var apiUp = true

    /** While false the proxies' port-800 documents answer 503 too. */
    @Volatile
    var proxiesUp = true

    /** The server list as servers.json holds it, with each `conf` still plain. */
    val servers: JsonObject = JsonParser.parseString(File("stubs/host/host/backend/servers.json").readText()).asJsonObject

    private const val PACKAGE = "com.fast.vpn.lightspeed"
    private val ROWS = setOf("conn", "disc", "con2", "api", "act")
    private var server: HttpServer? = null

    @Synchronized
    fun start(): Int {
        server?.let { return it.address.port }
        val started = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        started.createContext("/") { exchange -> exchange.use { handle(it) } }
        started.start()
        server = started
        for (host in hosts) System.setProperty("endpoint.$host", "http://127.0.0.1:${started.address.port}")
        // The proxies' own port; it needs the right to bind a low port, which CI has.
        runCatching {
            HttpServer.create(InetSocketAddress("127.0.0.1", 800), 0).apply {
                createContext("/") { exchange -> exchange.use { handle(it) } }
                start()
            }
        }
        return started.address.port
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        // Analytics rows come as an encrypted `block`; the backend keeps them decoded.
        val block = exchange.requestURI.query?.split('&')?.firstOrNull { it.startsWith("block=") }?.substringAfter('=')
        received += Request(path, exchange.requestURI.query,
            if (block != null && path.substringAfterLast('/') in ROWS) AESEncrypt.decode(null, block, "nimeid") ?: body else body)
        var type = "application/json"
        // The proxies' documents are matched by name: the app's base-URL rewrite also reaches them
        // here, because the API and the proxies share 127.0.0.1.
        val answer = when (if (path.endsWith(".json")) "/" + path.substringAfterLast('/') else path) {
            "/api/appconfig/config/get" -> json(remoteConfig)
            "/sdk_v1/pa/v3/dist" -> if (apiUp) {
                type = "application/lightsail-encrypted"
                AESEncrypt.encode(null, serverList(), null, false)
            } else null
            "/api/turntable/verify" -> "{\"data\":{\"reward\":${(1..3).random()}}}"
            "/api/turntable/invite/list" -> "{\"data\":[]}"
            "/status.json" -> if (proxiesUp) "{\"isAvailable\":true}" else null
            "/${md5(PACKAGE)}.json" -> if (proxiesUp) serverList() else null
            else -> "{\"status\":0}"
        }
        val bytes = answer?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(if (answer == null) 503 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** servers.json with each server's `conf` encrypted as the app expects it. */
    private fun serverList(): String {
        val list = servers.deepCopy()
        for (group in listOf("s", "p")) for (city in list.getAsJsonArray(group)) for (vps in city.asJsonObject.getAsJsonArray("vps")) {
            val server = vps.asJsonObject
            server.addProperty("conf", AESEncrypt.encode(null, server.get("conf").toString(), null, false))
        }
        return list.toString()
    }

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun json(value: Any?): String = when (value) {
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "\"${it.key}\":${json(it.value)}" }
        is Number, is Boolean -> value.toString()
        else -> "\"$value\""
    }
}
