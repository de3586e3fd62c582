/*
 * Shows a full-screen, non-cancelable guide that places a tap target and an animated finger
 * pointer at a given screen point. A tap on the target reports onClick(1) and dismisses the
 * dialog. Positioning is posted to the click view so it runs after layout, when measured sizes are
 * available. show() starts the finger animation and records in AppPref that the guide was shown,
 * and dismiss() stops the animation first.
 */
package app.connect.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.view.View
import com.fast.vpn.lightspeed.R
import com.free.vpn.shoora.R as ShooraR
import com.free.vpn.shoora.main.widget.FingerGuideAnimView
import app.prefs.AppPref
import me.jessyan.autosize.utils.AutoSizeUtils

class TurntableGuideDialog(
    context: Context,
    private val location: IntArray,
    private val offset: Int = 0,
    val onClick: (Int) -> Unit = {}
): Dialog(context, R.style.VpnDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.dialog_turntable_guide)
        val displaySize = window?.windowManager?.defaultDisplay
        window?.attributes?.width = displaySize!!.width
        window?.attributes?.height = WindowManager.LayoutParams.MATCH_PARENT
        findViewById<ImageView>(ShooraR.id.clickView).post {
            positionGuide()
        }

        setCancelable(false)
        findViewById<ImageView>(ShooraR.id.clickView).setOnClickListener {
            onClick.invoke(1)
            dismiss()
        }
    }

    override fun show() {
        context.let {
            if (it is Activity) {
                // Showing is skipped silently when the host activity is destroyed, finishing or
                // lacks window focus. In that case the animation never starts and the preference
                // stays unset.
                if (it.isDestroyed) return
                if (!it.hasWindowFocus()) return
                if (it.isFinishing) return
            }
        }

        super.show()
        findViewById<FingerGuideAnimView>(ShooraR.id.fingerGuideView).startAnim()
        AppPref.hasShowTurntableGuide = true
    }

    override fun dismiss() {
        findViewById<FingerGuideAnimView>(ShooraR.id.fingerGuideView).stopAnim()
        super.dismiss()
    }

    // Places the click target and the finger guide at the given screen location, below the status bar
    private fun positionGuide() {
        // location[1] is reduced by the status bar height, which is read from the platform dimen
        // resource, with 24 dp used when that lookup throws.
        val statusBarHeightId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = try {
            context.resources.getDimensionPixelSize(statusBarHeightId)
        } catch (e: Resources.NotFoundException) {
            AutoSizeUtils.dp2px(context, 24f)
        }
        findViewById<ImageView>(ShooraR.id.clickView).let {
            val layoutParams = it.layoutParams as FrameLayout.LayoutParams
            layoutParams.marginStart = location[0]
            // For location (100, 500), a 60 px status bar and 1.5 dp equal to 4 px, the target
            // gets marginStart 100 and topMargin 444.
            layoutParams.topMargin = location[1] - statusBarHeight + AutoSizeUtils.dp2px(context, 1.5f)
            findViewById<ImageView>(ShooraR.id.clickView).layoutParams = layoutParams
            findViewById<ImageView>(ShooraR.id.clickView).layoutParams = layoutParams
        }

        val rippleView = findViewById<FingerGuideAnimView>(ShooraR.id.fingerGuideView).findViewById<View>(R.id.rippleView)
        findViewById<FingerGuideAnimView>(ShooraR.id.fingerGuideView).let {
            val layoutParams = it.layoutParams as FrameLayout.LayoutParams
            // The finger guide is centred horizontally on the target: with a guide width of 200
            // and a target width of 80, marginStart is 100 - 60 = 40.
            layoutParams.marginStart = location[0] - (findViewById<FingerGuideAnimView>(ShooraR.id.fingerGuideView).width - findViewById<ImageView>(ShooraR.id.clickView).width) / 2
            // Vertically it is centred on the ripple's height rather than the whole guide, then
            // shifted by offset. With ripple 160, target 80 and offset 0, this gives 500 - 60 - 40
            // = 400.
            layoutParams.topMargin = location[1] - statusBarHeight + offset - (rippleView.height - findViewById<ImageView>(ShooraR.id.clickView).height) / 2
            findViewById<FingerGuideAnimView>(ShooraR.id.fingerGuideView).layoutParams = layoutParams
        }
    }
}
