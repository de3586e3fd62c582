/*
 * Debounces clicks across every listener it makes.
 */
package app.vpn.common.utils.click

import android.os.SystemClock
import android.view.View

/** Click listeners that ignore a repeat click within [INTERVAL_MS] of the last accepted one. */
object SafeClick {
    private const val INTERVAL_MS = 500L
    /**
     * One time is shared by all wrapped listeners, so a click on one view within 500 ms blocks
     * another view too; it starts at 0, so the first click passes.
     */
    private var lastClickTime = 0L

    fun wrap(block: (View) -> Unit): View.OnClickListener = View.OnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime >= INTERVAL_MS) {
            lastClickTime = now
            block(view)
        }
    }
}
