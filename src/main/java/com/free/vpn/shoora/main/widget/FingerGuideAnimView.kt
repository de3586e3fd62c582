/*
 * Inflates the guide layout and pulses the ripple view's alpha between 1 and 0.2, 0.7 seconds each
 * way, until stopAnim. Only the most recent animator is stored, so each startAnim should be paired
 * with a stopAnim.
 */
package com.free.vpn.shoora.main.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.fast.vpn.lightspeed.R

/** A ripple that pulses over the button the guide points at. */
class FingerGuideAnimView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private var animator: ObjectAnimator? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_finger_guide, this, true)
    }

    fun startAnim() {
        animator = ObjectAnimator.ofFloat(findViewById<View>(R.id.rippleView), View.ALPHA, 1f, 0.2f).apply {
            duration = 700
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    /**
     * cancel leaves the ripple at whatever alpha it had reached.
     */
    fun stopAnim() {
        animator?.cancel()
        animator = null
    }
}
