/*
 * Shows a centered, full-width premium-server prompt that reports the user's choice through
 * onClick and then dismisses itself. The OK button passes true and the close icon passes false.
 * About 1.5 seconds after creation, the close icon's alpha is animated from 0 to 1 over 200 ms.
 */
package app.connect.dialog

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.fast.vpn.lightspeed.R
import com.free.vpn.shoora.R as ShooraR

class PremiumServerDialog(
    context: Context,
    val onClick: (Boolean) -> Unit
): Dialog(context, R.style.VpnDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        window?.setGravity(Gravity.CENTER)
        setContentView(R.layout.dialog_premium_server)
        val displaySize = window?.windowManager?.defaultDisplay
        // The width comes from the default display, and the !! throws if the window or its window
        // manager is null.
        window?.attributes?.width = displaySize!!.width
        setCancelable(false)
        findViewById<FrameLayout>(ShooraR.id.btnOk).setOnClickListener {
            onClick.invoke(true)
            dismiss()
        }
        findViewById<ImageView>(ShooraR.id.imageClose).setOnClickListener {
            onClick.invoke(false)
            dismiss()
        }
        // Animate the close button's alpha after a short delay
        Handler(Looper.getMainLooper()).postDelayed({
            fadeOut()
        }, 1500)
    }

    private fun fadeOut() {
        // The delayed post is not cancelled on dismiss, so this check skips the animation once the
        // dialog is gone. The update listener repeats the check for a dismissal during the 200 ms
        // run.
        if (!isShowing) return

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 200
        animator.addUpdateListener { valueAnimator ->
            val value: Float = valueAnimator.animatedValue as Float
            if (isShowing)
                findViewById<ImageView>(ShooraR.id.imageClose).alpha = value
        }
        animator.start()
    }
}
