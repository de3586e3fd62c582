package app.connection.servers

/**
 * Fixed log text; the singleton holds no state.
 */
object ProxyFetchStartMessage : () -> String {
    override fun invoke(): String {
        return "开始获取代理服务器"
    }
}
