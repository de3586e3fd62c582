/*
 * Turns byte counts and millisecond durations into short display strings. Each unit step divides
 * by 1024 with integer truncation, and the methods share no state beyond the singleton instance.
 */
package app.recommend;

import android.text.format.DateUtils;

import java.util.Arrays;

public final class FormatUtils {
    public static final FormatUtils INSTANCE = new FormatUtils();

    /**
     * Example: 1536 bytes gives "1Kb" because the remainder is dropped. 1,610,612,736 bytes
     * reaches 1536 megabytes and then gives "1.5Gb". Negative input falls into the first branch
     * and prints as is.
     */
    public final String formatSize(long bytes) {
        if (bytes < 1024) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.valueOf(bytes));
            sb.append("b");
            return sb.toString();
        }
        long kilobytes = bytes / 1024;
        if (kilobytes < 1024) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(String.valueOf(kilobytes));
            sb2.append("Kb");
            return sb2.toString();
        }
        long megabytes = kilobytes / 1024;
        if (megabytes < 1024) {
            StringBuilder sb3 = new StringBuilder();
            sb3.append(String.valueOf(megabytes));
            sb3.append("Mb");
            return sb3.toString();
        }
        Object[] args = new Object[1];
        args[0] = Float.valueOf(((float) megabytes) / 1024.0f);
        // String.format without a locale uses the device default, so the decimal separator may be
        // a comma.
        String format = String.format("%.1f", Arrays.copyOf(args, args.length));
        StringBuilder sb4 = new StringBuilder();
        sb4.append(format);
        sb4.append("Gb");
        return sb4.toString();
    }

    /**
     * Same steps as formatSize with a "/s" suffix, except that the gigabyte step is integer
     * division, so 1536 megabytes gives "1Gb/s" with no fraction.
     */
    public final String formatSpeed(long bytes) {
        if (bytes < 1024) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.valueOf(bytes));
            sb.append("b/s");
            return sb.toString();
        }
        long kilobytes = bytes / 1024;
        if (kilobytes < 1024) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(String.valueOf(kilobytes));
            sb2.append("Kb/s");
            return sb2.toString();
        }
        long megabytes = kilobytes / 1024;
        if (megabytes < 1024) {
            StringBuilder sb3 = new StringBuilder();
            sb3.append(String.valueOf(megabytes));
            sb3.append("Mb/s");
            return sb3.toString();
        }
        StringBuilder sb4 = new StringBuilder();
        sb4.append(String.valueOf(megabytes / 1024));
        sb4.append("Gb/s");
        return sb4.toString();
    }

    public final String formatDuration(long millis) {
        String result;
        String text = "00:00";
        try {
            // formatElapsedTime takes seconds. 65000 ms gives "01:05", which becomes "00:01:05"
            // below, while 3600000 ms gives "1:00:00" unchanged. If the call throws, the "00:00"
            // fallback is used.
            text = DateUtils.formatElapsedTime(millis / 1000);
        } catch (Throwable ignored) {
        }
        // Durations under an hour get an explicit "00:" hour field.
        if (millis < 3600000) {
            StringBuilder sb = new StringBuilder();
            sb.append("00:");
            sb.append(text);
            result = sb.toString();
        } else {
            result = text;
        }
        return result;
    }
}
