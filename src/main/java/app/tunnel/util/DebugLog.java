/*
 * Logging helpers gated on the compile-time constant enabled. It is false here, so every method
 * returns without logging or showing anything. Messages arrive as Function0 suppliers, and a
 * supplier is invoked only when logging is on, so message text is never built while disabled. The
 * non-null argument checks still run and throw when disabled. All logging goes through Log.e,
 * whatever the method name.
 */
package app.tunnel.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class DebugLog {
    public static final boolean enabled = false;
    public static final DebugLog instance = new DebugLog();

    public final boolean isEnabled() {
        // Reads the static flag through the singleton instance.
        return this.enabled;
    }

    public static final void logMessage(String tag, Function0<String> message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        if (enabled) {
            // The supplier runs only inside the enabled branch. A null result is logged as an
            // empty string, because Log.e needs non-null text.
            String text = (String)message.invoke();
            if (text == null) {
                text = "";
            }

            Log.e(tag, text);
        }

    }

    public static final void logError(String tag, Throwable tr) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(tr, "tr");
        if (enabled) {
            Log.e(tag, "", tr);
        }

    }

    public static final void logException(String tag, Throwable throwable) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        if (enabled) {
            Log.e(tag, "", throwable);
        }

    }

    public static final void logMessageWithError(String tag, Function0<String> message, Throwable tr) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(tr, "tr");
        if (enabled) {
            String text = (String)message.invoke();
            if (text == null) {
                text = "";
            }

            Log.e(tag, text, tr);
        }

    }

    /** The DNS client's names for logMessageWithError, logError and logMessage. */
    public static final void loge(String tag, Function0<String> message, Throwable tr) {
        // Keeps argument order tag, message, throwable and passes straight through, so gating and
        // null handling match logMessageWithError.
        logMessageWithError(tag, message, tr);
    }

    public static final void loge(String tag, Throwable tr) {
        logError(tag, tr);
    }

    public static final void logInfo(String tag, Function0<String> message) {
        logMessage(tag, message);
    }

    public static final void showToast(Context context, Function0<String> message) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(message, "message");
        if (enabled) {
            String text = (String)message.invoke();
            // A duration of 0 is Toast.LENGTH_SHORT. Unlike the log methods, a null supplier
            // result is not replaced here.
            Toast.makeText(context, (CharSequence)text, 0).show();
        }

    }
}
