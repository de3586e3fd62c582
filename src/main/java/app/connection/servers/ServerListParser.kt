/*
 * Deserializes the trimmed JSON with the shared Gson and the AllServersTypeToken type; null input
 * yields null.
 */
package app.connection.servers

class ServerListParser(private val json: String?) {
    fun parse(): Any? {
        val gson = MemoryDataProvider.gson
        return gson.fromJson(json?.trim(), AllServersTypeToken().type)
    }
}
