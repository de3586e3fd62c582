/*
 * Folder, naming and address helpers. hash encodes the text as UTF-8 and prints each MD5 byte as
 * two lowercase hex digits, so it always gives 32 characters, and fileName is that hash of the
 * package name.
 */
package app.tunnel.util

import android.content.Context
import android.net.ConnectivityManager
import app.memory.data.DeviceInfo
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest

/** Where the tunnel keeps its sockets, and small helpers the tunnel and server code share. */
class AppDirectories {

    /** The folder of the unix sockets (sock_path, protect_path, analyse). */
    fun getBaseDir(context: Context): File = context.noBackupFilesDir

    companion object {
        /**
         * One shared instance for Java callers; getBaseDir keeps no state of its own.
         */
        @JvmField
        val instance = AppDirectories()

        /**
         * Only literal-looking text reaches getByName, so a name like example.com gives null with
         * no lookup; a match that is not a valid address throws there, and runCatching turns that
         * into null.
         */
        private val numericAddress = Regex("^(\\d{1,3}(\\.\\d{1,3}){3}|[0-9a-fA-F:]*:[0-9a-fA-F:.]*)$")

        /** Hex MD5 of [text]; device ids are kept only in this form. */
        @JvmStatic
        fun hash(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /** The name of the per-app server list file that proxies serve on port 800. */
        @JvmStatic
        fun fileName(packageName: String): String = hash(packageName)

        /** The address [text] stands for when it is a literal IPv4 or IPv6 address, else null. */
        @JvmStatic
        fun parseNumericAddress(text: String): InetAddress? =
            if (numericAddress.matches(text)) runCatching { InetAddress.getByName(text) }.getOrNull() else null

        /**
         * Kotlin's getOrPut for Java callers: factory runs when the key is absent or mapped to
         * null.
         */
        @JvmStatic
        fun <K, V> getOrPut(map: MutableMap<K, V>, key: K, factory: () -> V): V = map.getOrPut(key, factory)

        /**
         * May be null, which NetworkFinder allows for.
         */
        @JvmStatic
        fun connectivityManager(context: Context): ConnectivityManager? =
            DeviceInfo.getInstance().withContext(context).connectivityManager
    }
}
