/*
 * Draws one centred 160dp circle and maps the three connect states to its background drawable. A
 * single alpha pulse runs while connecting. showConnected, resetAnim and playCloseAnim all stop
 * that pulse first, so two effects never overlap. The close animation shrinks the circle to 60%
 * and then calls back.
 */
package com.free.vpn.shoora.main.conn_anim

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.core.animation.doOnEnd
import com.fast.vpn.lightspeed.R

/** A circle whose colour tells the state; it pulses while connecting and shrinks away on close. */
class LsConnectStateView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConnectAnimInterface(context, attrs, defStyle) {

    private val circle = View(context).apply { setBackgroundResource(R.drawable.bg_state_unconnected) }
    /**
     * Holds the running pulse so it can be cancelled; null when none is running.
     */
    private var pulse: ObjectAnimator? = null

    init {
        // Converts 160dp to pixels; at a density of 2.75 this is 440 px.
        val size = (160 * resources.displayMetrics.density).toInt()
        addView(circle, LayoutParams(size, size, Gravity.CENTER))
    }

    override fun setConnectState(state: Int) {
        circle.setBackgroundResource(
            when (state) {
                2 -> R.drawable.bg_state_connected
                1 -> R.drawable.bg_state_connecting
                else -> R.drawable.bg_state_unconnected
            }
        )
    }

    override fun showConnecting() {
        // Cancels an older pulse first, so repeated calls do not stack animators on the same view.
        pulse?.cancel()
        // Alpha swings from 1 to 0.4 and back every 1.2 seconds until cancelled.
        pulse = ObjectAnimator.ofFloat(circle, View.ALPHA, 1f, 0.4f).apply {
            duration = 600
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    override fun hideConnecting() = stopAnim()

    override fun showConnected() {
        stopAnim()
        // cancel leaves alpha wherever the pulse stopped, so it is set back to fully opaque.
        circle.alpha = 1f
    }

    /**
     * After a close the circle stays at 0.6 scale until reset restores it.
     */
    override fun reset() {
        circle.scaleX = 1f
        circle.scaleY = 1f
        circle.alpha = 1f
    }

    override fun stopAnim() {
        pulse?.cancel()
        pulse = null
    }

    override fun resetAnim() {
        stopAnim()
        reset()
    }

    override fun playCloseAnim(onEnd: () -> Unit) {
        stopAnim()
        ObjectAnimator.ofFloat(circle, View.SCALE_X, 1f, 0.6f).apply {
            duration = 300
            // Only X is animated; the listener copies it to Y so the circle shrinks evenly.
            addUpdateListener { circle.scaleY = circle.scaleX }
            // doOnEnd also fires when the animator is cancelled, so onEnd still runs in that case.
            doOnEnd { onEnd() }
            start()
        }
    }
}
