/*
 * Builds five star glyphs. A tap colours every star up to and including the tapped one and reports
 * its index. The index is kept only in this view and starts at -1.
 */
package com.free.vpn.shoora.main.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.fast.vpn.lightspeed.R

/** Five stars to tap; the rate index is the tapped star (0-4), -1 while none is chosen. */
class RateStarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private var rateIndex = -1
    private var onRateChange: ((Int) -> Unit)? = null

    init {
        gravity = Gravity.CENTER
        for (i in 0 until 5) {
            addView(TextView(context).apply {
                text = "\u2605"
                textSize = 32f
                setTextColor(context.getColor(R.color.star_off))
                setPadding(8, 8, 8, 8)
                // Each star captures its own i, so the third star always selects index 2.
                setOnClickListener { select(i) }
            })
        }
    }

    private fun select(index: Int) {
        rateIndex = index
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).setTextColor(context.getColor(if (i <= index) R.color.star_on else R.color.star_off))
        }
        // The listener fires again even when the same star is tapped twice.
        onRateChange?.invoke(index)
    }

    fun setRateChange(listener: (Int) -> Unit) {
        onRateChange = listener
    }

    fun getRateIndex(): Int = rateIndex

    /**
     * True only after the fifth star, index 4, has been tapped.
     */
    fun isFiveStar(): Boolean = rateIndex == 4
}
