/*
 * Every call posts to one shared handler on the main looper, and each block runs once when its
 * delay ends.
 */
package app.common

import android.os.Handler
import android.os.Looper

private val mainHandler = Handler(Looper.getMainLooper())

/** Runs [block] on the main thread after [delayMillis]. */
fun runAfter(delayMillis: Long, block: () -> Unit) {
    mainHandler.postDelayed(block, delayMillis)
}
