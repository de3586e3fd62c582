package app.tunnel.util;

import aNAh.aNA_.aNAb.aNA;
import aNAh.aNA_.aNAc.aNAj_2;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public final class DebugLog {
    /**
     * Compile-time constant false, so every method below returns without logging. Message
     * suppliers are never invoked, and callers pay nothing to build the text.
     */
    public static final boolean enabled = false;
    public static final DebugLog instance = new DebugLog();

    public final boolean isEnabled() {
        return this.enabled;
    }

    public static final void logMessage(String tag, aNA<String> message) {
        aNAj_2.aNAa(tag, "tag");
        aNAj_2.aNAa(message, "message");
        if (enabled) {
            String text = (String)message.invoke();
            if (text == null) {
                // A null message is logged as an empty string.
                text = "";
            }

            Log.e(tag, text);
        }

    }

    public static final void logError(String tag, Throwable tr) {
        aNAj_2.aNAa(tag, "tag");
        aNAj_2.aNAa(tr, "tr");
        if (enabled) {
            Log.e(tag, "", tr);
        }

    }

    public static final void logException(String tag, Throwable throwable) {
        aNAj_2.aNAa(tag, "tag");
        aNAj_2.aNAa(throwable, "throwable");
        if (enabled) {
            Log.e(tag, "", throwable);
        }

    }

    public static final void logMessageWithError(String tag, aNA<String> message, Throwable tr) {
        aNAj_2.aNAa(tag, "tag");
        aNAj_2.aNAa(message, "message");
        aNAj_2.aNAa(tr, "tr");
        if (enabled) {
            String text = (String)message.invoke();
            if (text == null) {
                text = "";
            }

            Log.e(tag, text, tr);
        }

    }

    public static final void showToast(Context context, aNA<String> message) {
        aNAj_2.aNAa(context, "context");
        aNAj_2.aNAa(message, "message");
        if (enabled) {
            String text = (String)message.invoke();
            // 0 is Toast.LENGTH_SHORT.
            Toast.makeText(context, (CharSequence)text, 0).show();
        }

    }
}
