/*
 * Implementers provide one Context through basicContext. The conversions read that context's
 * display metrics on each call, so they follow the current density and font scale.
 */
package app.core.common.base.ext

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * Resource, unit and toast helpers for anything that can hand out a [Context].
 */
interface ContextHelper {
    fun basicContext(): Context

    fun compatColor(@ColorRes colorResId: Int): Int = ContextCompat.getColor(basicContext(), colorResId)

    fun compatDrawable(@DrawableRes drawableResId: Int): Drawable? =
        ContextCompat.getDrawable(basicContext(), drawableResId)

    /**
     * getDimensionPixelSize rounds the resource value to whole pixels, and any non-zero value
     * gives at least one.
     */
    fun dimen(@DimenRes dimenResId: Int): Int = basicContext().resources.getDimensionPixelSize(dimenResId)

    fun dip(value: Int): Int = dip(value.toFloat())

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel: 10 dp at density
     * 2.75 is 27.5, and adding 0.5 gives 28.
     */
    fun dip(value: Float): Int = (value * basicContext().resources.displayMetrics.density + 0.5f).toInt()

    fun toast(resId: Int) = Toast.makeText(basicContext(), resId, Toast.LENGTH_SHORT).show()

    fun toast(message: String) = Toast.makeText(basicContext(), message, Toast.LENGTH_SHORT).show()

    /**
     * Divides by scaledDensity, which includes the user's font scale, and keeps the fraction: 42
     * px at 2.625 gives 16.0 sp.
     */
    fun px2sp(value: Int): Float = value / basicContext().resources.displayMetrics.scaledDensity

    fun px2dip(value: Int): Float = value / basicContext().resources.displayMetrics.density

    fun sp2px(spValue: Int): Float = sp2px(spValue.toFloat())

    fun sp2px(spValue: Float): Float = spValue * basicContext().resources.displayMetrics.scaledDensity
}
