/*
 * Builds a lazily evaluated log message saying whether a replacement descriptor is present and how
 * many milliseconds have passed since startTime.
 */
package com.miderex.core

import android.os.ParcelFileDescriptor

class ReplaceOtherEndLog(private val descriptor: ParcelFileDescriptor?, private val startTime: Long) : Function0<String> {
    override fun invoke(): String {
        return "replace other end " + (descriptor != null) + " time=" + (System.currentTimeMillis() - startTime)
    }
}
