/*
 * Fetches a URL on a new background thread into filesDir/downloads/<name>.apk. It then hands the
 * absolute path, or the exception text, to the single stored listener through a Handler on the
 * main looper. The listener is read when the posted block runs, so whichever listener is set at
 * that moment gets the result.
 */
package com.free.vpn.shoora

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.common.core.download.task.api.listener.DownloadListener
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Downloads an APK into the app's files and reports the file, or the failure, on the main thread. */
class VpnDownloaderImpl {
    /**
     * Only one listener is kept; setting another replaces it, and while it is null the results are
     * dropped.
     */
    private var listener: DownloadListener? = null

    fun setDownloadListener(listener: DownloadListener) {
        this.listener = listener
    }

    fun download(context: Context, name: String, url: String) {
        val main = Handler(Looper.getMainLooper())
        thread(name = "download-$name") {
            // mkdirs runs on every call and simply returns false when the folder already exists; a
            // second download with the same name overwrites the earlier file.
            val file = File(File(context.filesDir, "downloads").apply { mkdirs() }, "$name.apk")
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                connection.disconnect()
                main.post { listener?.onDownloadSuccess(context, file.absolutePath) }
            } catch (e: Exception) {
                // Removes the partial file so a failed download does not leave a truncated APK
                // where a successful one would be.
                file.delete()
                main.post { listener?.onDownloadFailed(context, e.toString()) }
            }
        }
    }
}
