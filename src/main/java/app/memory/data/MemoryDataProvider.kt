/*
 * initialize loads the asset text once, and getEncodedData returns it afterwards; before
 * initialize, or when the asset cannot be read, the text is empty. The MCC map is read from
 * SettingsStore on each call rather than kept here.
 */
package app.memory.data

import app.connection.servers.SettingsStore

/**
 * The data the app ships with: the built-in server list (encoded as the API's `conf` values are,
 * asset `servers.dat`), the MCC to city map, and the MCC and
 * country block lists of the region check.
 */
object MemoryDataProvider {
    private var encodedData = ""

    val mccCodes: List<Int> = emptyList()
    val countryCodes: List<String> = emptyList()

    /** Reads the built-in list from the assets; the context must be set on [DeviceInfo] first. */
    fun initialize() {
        val assets = DeviceInfo.getInstance().context.assets
        // runCatching catches any failure, including a missing asset, and use closes the reader
        // either way.
        encodedData = runCatching { assets.open("servers.dat").bufferedReader().use { it.readText() } }.getOrDefault("")
    }

    fun getEncodedData(): String = encodedData

    /** The MCC map the API sent last (empty before the first list). */
    fun getNetworkMap(): Map<String?, List<Int>> = SettingsStore.INSTANCE.lastMccList ?: emptyMap()
}
