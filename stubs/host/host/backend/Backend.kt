/*
 * Stand-in for the app's backend servers (the `.example` hosts): one small local HTTP server on
 * 127.0.0.1. It serves the remote config it holds and keeps every request body it is sent
 * (statistics, feedback) so a run can see what the app uploaded. start() points the app's
 * addresses at it through the endpoint setting (system properties `endpoint.<host>`).
 */
package host.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Backend {
    private val hosts = listOf("api.vpn-backend.example", "l.vpn-backend.example", "api.example", "cdn.example")

    /** Remote-config groups as the remote-config SDK serves them: group -> key -> value. */
    val remoteConfig: MutableMap<String, Map<String, Any>> = ConcurrentHashMap(
        mapOf(
            "fun_app_base" to mapOf("splash_page_time" to 1000, "check_update_cd" to 30, "show_wheel_guide_enter_app_times" to 3),
            "fun_connection" to mapOf("connect_server_timeout" to 20, "connected_delay_time" to 1),
        )
    )

    /** A request the backend received. */
    class Request(val path: String, val body: String)

    /** Every request received, in arrival order. */
    val received: MutableList<Request> = CopyOnWriteArrayList()

    private var server: HttpServer? = null

    @Synchronized
    fun start(): Int {
        server?.let { return it.address.port }
        val started = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        started.createContext("/") { exchange -> exchange.use { handle(it) } }
        started.start()
        server = started
        for (host in hosts) System.setProperty("endpoint.$host", "http://127.0.0.1:${started.address.port}")
        return started.address.port
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        received += Request(path, exchange.requestBody.readBytes().decodeToString())
        val answer = when (path) {
            "/api/appconfig/config/get" -> json(remoteConfig)
            else -> "{\"status\":0}"
        }
        val bytes = answer.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun json(value: Any?): String = when (value) {
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "\"${it.key}\":${json(it.value)}" }
        is Number, is Boolean -> value.toString()
        else -> "\"$value\""
    }
}
