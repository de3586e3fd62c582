/*
 * Declares what the main screen asks of its connect-state view: set one of three states, start or
 * stop the connecting effect, reset, and play a closing animation that calls back when it ends. A
 * subclass receives FrameLayout's three-argument constructor.
 */
package com.free.vpn.shoora.main.conn_anim

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The connect-state picture in the middle of the main screen. State 0 unconnected, 1 connecting, 2 connected. */
abstract class ConnectAnimInterface(context: Context, attrs: AttributeSet?, defStyle: Int) :
    FrameLayout(context, attrs, defStyle) {
    abstract fun setConnectState(state: Int)
    abstract fun showConnecting()
    abstract fun hideConnecting()
    abstract fun showConnected()
    abstract fun reset()
    abstract fun stopAnim()
    abstract fun resetAnim()
    /**
     * onEnd should run once the close animation has finished, so callers can chain the next step
     * after it.
     */
    abstract fun playCloseAnim(onEnd: () -> Unit)
}
