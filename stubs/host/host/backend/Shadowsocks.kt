/*
 * Stand-in for the app's VPN servers: Debian's ss-server (shadowsocks-libev) on 127.0.0.1, with
 * the port, method and password of the configs the backend hands out (servers.json).
 */
package host.backend

/**
 * Only the first listed server's config runs; any with another port, method or password reach
 * nothing.
 */
object Shadowsocks {
    private var process: Process? = null

    @Synchronized
    fun start() {
        if (process != null) return
        val conf = Backend.servers.getAsJsonArray("s")[0].asJsonObject.getAsJsonArray("vps")[0].asJsonObject.getAsJsonObject("conf")
        process = ProcessBuilder(
            "ss-server", "-s", "127.0.0.1", "-p", conf.get("port").asString,
            "-k", conf.get("password").asString, "-m", conf.get("method").asString, "-u"
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        // Wait until it accepts connections.
        repeat(50) {
            if (runCatching { java.net.Socket("127.0.0.1", conf.get("port").asInt).close() }.isSuccess) return
            Thread.sleep(100)
        }
    }
}
