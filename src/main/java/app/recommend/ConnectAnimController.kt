/*
 * Drives the connect and disconnect screen transitions from one shared progress value between 0
 * and 1. setProgress maps that value onto a shrinking, sliding morph of the animation container,
 * the server view, the app list and the side buttons. animateOpen runs it from 0 to 1, and
 * animateClose runs it from 1 to 0 and then plays the container child's close animation.
 * Separately, startConnectingAnim keeps an int animator in `animator` that cycles dots on the
 * connecting text until finishConnecting sets connectFinished. resetConnectAnim and cancelAnim
 * stop only that text animator, because the open and close animators are not stored.
 */
package app.recommend

import app.core.common.base.ext.Loggable
import app.common.runAfter
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.conn_anim.ConnectAnimInterface
import com.free.vpn.shoora.main.widget.ServerSelectView
import kotlinx.android.extensions.LayoutContainer
import kotlin.math.max

internal class ConnectAnimController(override val containerView: View) : LayoutContainer,
    Loggable {
    /**
     * Morphs applied on every setProgress call; init adds exactly one, which shrinks the animation
     * container to one third of its size and moves it onto holderCircle.
     */
    private val steps = ArrayList<MorphStep>()
    /**
     * Length in milliseconds of both the open and close progress animators.
     */
    private val duration = 1000L
    /**
     * Holds only the connecting-text animator from startConnectingAnim.
     */
    private var animator: Animator? = null

    init {
        containerView.findViewById<FrameLayout>(R.id.connectAnimViewContainer).let { view ->
            steps += MorphStep(view, containerView.findViewById<View>(R.id.holderCircle), 0.333f)
        }
    }

    private fun applyStepProgress(progress: Float) {
        setProgress(progress)
    }

    fun resetConnectAnim() {
        // The container's first child must implement ConnectAnimInterface, or this cast throws; it
        // is stopped before being reset.
        containerView.findViewById<FrameLayout>(R.id.connectAnimViewContainer)
            .let { it[0] as ConnectAnimInterface }.stopAnim()
        containerView.findViewById<FrameLayout>(R.id.connectAnimViewContainer)
            .let { it[0] as ConnectAnimInterface }.resetAnim()
        cancelAnim()
    }

    fun finishConnecting() {
        // Refreshes the text one last time before setting the flag, so the dots advance once more
        // and then freeze.
        refreshConnectingText(100)
        connectFinished = true
    }

    // Cycles the trailing dots: none, ".", "..", "..."
    private fun buildConnectingText(): String {
        // dotStep starts at 3, so the first call shows three dots and sets it to 0, and later
        // calls give no dots, then one, two and three. Each string starts with a full-width space.
        return when (dotStep) {
            1 -> {
                dotStep = 2
                "　" + containerView.findViewById<TextView>(R.id.textConnecting).resources.getString(
                    com.fast.vpn.lightspeed.R.string.connecting
                ) + "."
            }
            2 -> {
                dotStep = 3
                "　" + containerView.findViewById<TextView>(R.id.textConnecting).resources.getString(
                    com.fast.vpn.lightspeed.R.string.connecting
                ) + ".."
            }
            3 -> {
                dotStep = 0
                "　" + containerView.findViewById<TextView>(R.id.textConnecting).resources.getString(
                    com.fast.vpn.lightspeed.R.string.connecting
                ) + "..."
            }
            else -> {
                dotStep = 1
                "　" + containerView.findViewById<TextView>(R.id.textConnecting).resources.getString(
                    com.fast.vpn.lightspeed.R.string.connecting
                )
            }
        }
    }

    private fun refreshConnectingText(rate: Int) {
        // Once finishConnecting has run, the connecting animator may keep firing, but the text no
        // longer changes.
        if (connectFinished) return

        containerView.findViewById<TextView>(R.id.textConnecting).text = buildConnectingText()
    }

    private var connectFinished = false
    /**
     * Not reset by startConnectingAnim, so a new attempt continues the dot cycle where the last
     * one stopped.
     */
    private var dotStep = 3
    fun startConnectingAnim() {
        connectFinished = false

        animator = ValueAnimator.ofInt(0, 98).apply {
            // The run lasts twice the connect timeout, with a floor of 20 seconds. For example, a
            // timeout of 15 gives 30000 ms, and a timeout of 5 gives max(20, 10) = 20, which is
            // 20000 ms.
            duration = max(20, ConnectionConfig.INSTANCE.connectTimeout * 2) * 1000L
            var frameCount = 0
            interpolator = DecelerateInterpolator(2f)
            addUpdateListener {
                // only refresh the text every 25 frames
                if (frameCount % 25 == 0) {
                    refreshConnectingText(it.animatedValue as Int)
                }
                frameCount++
            }
            start()
        }
    }

    override val TAG: String = "connect-anim"

    private fun moveButtons(progress: Float) {
        // The progress is inverted so that the buttons sit fully offset at 0 and at rest at 1.
        val progress = 1f - progress
        // For example, a btnStop width of 200 and a layoutConnectButton width of 600 give a
        // padding of 300. At inverted progress 1, layoutFix and layoutTest move to -300 and
        // btnStop moves to +390.
        val padding =
            max(containerView.findViewById<TextView>(R.id.btnStop).width,
                containerView.findViewById<LinearLayout>(R.id.layoutConnectButton).width / 2)
        containerView.findViewById<LinearLayout>(R.id.layoutFix)
            .setTranslationX(-padding * progress)
        containerView.findViewById<LinearLayout>(R.id.layoutTest)
            .setTranslationX(-padding * progress)
        containerView.findViewById<TextView>(R.id.btnStop)
            .setTranslationX(padding * progress * 1.3f)
    }

    fun animateOpen(block: () -> Unit) {
        fun runOpenAnimation(block: () -> Unit) {
            // The button row stays hidden during the 100 ms start delay; the first setProgress
            // call makes it visible again.
            containerView.findViewById<LinearLayout>(R.id.layoutConnectButton).visibility = View.INVISIBLE
            containerView.findViewById<LinearLayout>(R.id.layoutSpeed).visibility = View.GONE
            containerView.findViewById<View>(R.id.viewDivider).visibility = View.GONE
            containerView.findViewById<TextView>(R.id.textConnectTime).visibility = View.GONE
            // The list is invisible and disabled while it slides; onAnimationStart shows it once
            // the delay ends, and onAnimationEnd enables it.
            containerView.findViewById<RecyclerView>(R.id.appListView).visibility = View.INVISIBLE
            containerView.findViewById<RecyclerView>(R.id.appListView).isEnabled = false
            ValueAnimator.ofFloat(0f, 1f).apply {
                interpolator = LinearInterpolator()
                addUpdateListener { a -> applyStepProgress(a.animatedValue as Float) }
                startDelay = 100
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Snaps the final state in place so that the last frame's interpolated
                        // values are not left behind.
                        containerView.findViewById<ServerSelectView>(R.id.serverView).setProgress(1f)
                        containerView.findViewById<RecyclerView>(R.id.appListView).translationY = 0f
                        containerView.findViewById<RecyclerView>(R.id.appListView).isEnabled = true
                        containerView.findViewById<LinearLayout>(R.id.layoutSpeed).visibility = View.VISIBLE
                        containerView.findViewById<LinearLayout>(R.id.layoutConnectButton).visibility = View.VISIBLE
                        containerView.findViewById<View>(R.id.viewDivider).visibility = View.VISIBLE
                        containerView.findViewById<TextView>(R.id.textConnectTime).visibility = View.VISIBLE
                        block()
                    }

                    override fun onAnimationStart(animation: Animator) {
                        containerView.findViewById<RecyclerView>(R.id.appListView).visibility = View.VISIBLE
                    }
                })
                duration = this@ConnectAnimController.duration
            }.start()
        }
        runOpenAnimation(block)
    }

    fun cancelAnim() {
        // Cancels only the connecting-text animator; a running open or close animation goes on to
        // its end callbacks.
        animator?.cancel()
        animator = null
    }

    fun fadeOutConnectedBg() {
            // Clearing first stops a fade that is still running, such as the 1600 ms fade-in,
            // before the new fade starts.
            containerView.findViewById<ImageView>(R.id.imageConnectedBg).clearAnimation()
            AlphaAnimation(1f, 0f).apply {
                duration = 600
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        containerView.findViewById<ImageView>(R.id.imageConnectedBg).visibility =
                            View.GONE
                    }

                    override fun onAnimationStart(animation: Animation?) {
                    }
                })
            }.let { anim ->
                containerView.findViewById<ImageView>(R.id.imageConnectedBg).startAnimation(anim)
            }
    }

    fun fadeInConnectedBg() {
            containerView.findViewById<ImageView>(R.id.imageConnectedBg).clearAnimation()
            AlphaAnimation(0f, 1f).apply {
                duration = 1600
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                    }

                    override fun onAnimationStart(animation: Animation?) {
                        containerView.findViewById<ImageView>(R.id.imageConnectedBg).visibility =
                            View.VISIBLE
                    }
                })
            }.let { anim ->
                containerView.findViewById<ImageView>(R.id.imageConnectedBg).startAnimation(anim)
            }
    }

    fun animateClose(block: () -> Unit) {
        fadeOutConnectedBg()
        containerView.findViewById<LinearLayout>(R.id.layoutSpeed).visibility = View.GONE
        containerView.findViewById<View>(R.id.viewDivider).visibility = View.GONE
        containerView.findViewById<TextView>(R.id.textConnectTime).visibility = View.GONE
        // Runs the same progress path as animateOpen in reverse, so the morph, list and buttons
        // return to their starting positions.
        ValueAnimator.ofFloat(1f, 0f).apply {
            duration = this@ConnectAnimController.duration
            interpolator = LinearInterpolator()
            addUpdateListener { a -> applyStepProgress(a.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    containerView.findViewById<LinearLayout>(R.id.layoutConnectButton).visibility = View.GONE
                    containerView.findViewById<TextView>(R.id.textConnecting).visibility =
                        View.VISIBLE
                    containerView.findViewById<TextView>(R.id.textConnectingTips).visibility =
                        View.GONE
                    // After closing, textConnecting is reused to show the disconnect string in
                    // place of the dot cycle.
                    containerView.findViewById<TextView>(R.id.textConnecting).text =
                        containerView.findViewById<TextView>(R.id.textConnecting).resources.getString(
                            com.fast.vpn.lightspeed.R.string.disconnect
                        )
                    containerView.findViewById<ServerSelectView>(R.id.serverView).setProgress(0f)
                    containerView.findViewById<RecyclerView>(R.id.appListView).translationY = 0f
                    containerView.findViewById<RecyclerView>(R.id.appListView).visibility = View.INVISIBLE
                    containerView.findViewById<RecyclerView>(R.id.appListView).isEnabled = false

                    // The container child's close animation starts only after this runAfter(150)
                    // call. The caller's block runs in its completion callback, not at the end of
                    // this animator.
                    runAfter(150) {
                        containerView.findViewById<FrameLayout>(R.id.connectAnimViewContainer)
                            .let { it[0] as ConnectAnimInterface }
                            .playCloseAnim {
                                block()
                            }
                    }
                }
            })
            start()
        }
    }

    class MorphStep(private val origin: View, private val holder: View, val targetScale: Float) {
        var offsetX = 0
        var offsetY = 0
        /**
         * The offsets are measured on the first call rather than in init, and again while either
         * offset is zero. At that point x and y reflect the laid-out positions.
         */
        fun applyProgress(progress: Float) {
            if (offsetX == 0 || offsetY == 0) {
                offsetX = (holder.x - origin.x).toInt()
                offsetY = (holder.y - origin.y).toInt()
            }
            origin.translationX = offsetX * progress
            origin.translationY = offsetY * progress
            // The pivot is set to the top-left corner so that scaling stays anchored to the same
            // corner the translation aims at holder's position.
            origin.pivotX = 0f
            origin.pivotY = 0f
            // Scale falls linearly from 1 to targetScale. With 0.333, a progress of 0.5 gives 1 -
            // 0.667 × 0.5 ≈ 0.667, and a progress of 1 gives 0.333.
            origin.scaleX = 1f - (1f - targetScale) * progress
            origin.scaleY = 1f - (1f - targetScale) * progress
        }
    }

    fun setProgress(progress: Float) {
        // Values outside 0 to 1 are ignored, so that frame leaves every view unchanged.
        if (progress > 1f || progress < 0) return
        // The overshoot curve dips below 0 and rises past 1 near the ends. This makes the list and
        // buttons anticipate and overshoot, while the morph and server view use the smoother
        // decelerate curve.
        val overshootInterpolator = AnticipateOvershootInterpolator(0.8f)
        val decelerateInterpolator = DecelerateInterpolator(2.5f)
        steps.forEach { it.applyProgress(decelerateInterpolator.getInterpolation(progress)) }
        containerView.findViewById<ServerSelectView>(R.id.serverView).setProgress(decelerateInterpolator.getInterpolation(progress))
        containerView.findViewById<RecyclerView>(R.id.appListView).apply {
            // At progress 0 the list sits one full height below its place, and at progress 1 it
            // sits at 0, after briefly passing it.
            setTranslationY((1f - overshootInterpolator.getInterpolation(progress)) * height)
        }
        moveButtons(overshootInterpolator.getInterpolation(progress))
        // Forced visible on every frame, so hiding the button row only lasts until the next
        // progress update.
        containerView.findViewById<LinearLayout>(R.id.layoutConnectButton).visibility = View.VISIBLE
    }
}
