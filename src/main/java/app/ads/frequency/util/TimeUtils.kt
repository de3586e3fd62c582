/*
 * Answers day questions about stored epoch-millisecond stamps against the current clock, and turns
 * a stamp into text; 86,400,000 is the number of milliseconds in 24 hours.
 */
package app.ads.frequency.util

import app.prefs.DateUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Day arithmetic for the frequency rules: counters are kept per calendar day. */
object TimeUtils {
    /** True when [time] falls on today, so a counter stamped with it still counts. */
    fun isSet(time: Long): Boolean = DateUtil.isTheSameDay(time, System.currentTimeMillis())

    /** Whole days since [time]. */
    fun elapsedDays(time: Long): Long = (System.currentTimeMillis() - time) / 86_400_000L

    /**
     * Formats in the device's default time zone; Locale.US keeps the digits ASCII whatever the
     * user's locale is.
     */
    fun formatTime(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(time))
}
