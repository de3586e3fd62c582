/*
 * Plain stand-in for the Crashlytics crash reporter (not served by any registry here). Once
 * collection is enabled, log lines and recorded exceptions are appended to
 * <files>/crashlytics.log; before that they are kept back, as the real reporter does.
 */
package com.google.firebase.crashlytics;

import android.content.Context;

import app.feature.common.env.CommonEnv;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> pending = new ArrayList<>();
    private boolean enabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            for (String entry : pending) {
                write(entry);
            }
            pending.clear();
        }
    }

    public void setCustomKey(String key, boolean value) {
        // Custom keys and the user id become plain log lines here, whereas Crashlytics attaches
        // them to each report.
        log("key " + key + "=" + value);
    }

    public void setCustomKey(String key, String value) {
        log("key " + key + "=" + value);
    }

    public void setUserId(String id) {
        log("user " + id);
    }

    public synchronized void log(String message) {
        if (enabled) {
            write(message);
        } else {
            pending.add(message);
        }
    }

    public void recordException(Throwable throwable) {
        java.io.StringWriter trace = new java.io.StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        // The exception becomes one text log line; Crashlytics records it as its own non-fatal
        // report.
        log("exception " + trace);
    }

    private void write(String entry) {
        Context context = CommonEnv.getContext();
        if (context == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "crashlytics.log"), true)) {
            writer.write(entry + "\n");
        } catch (IOException ignored) {
            // The report is lost, as it would be without a network.
        }
    }
}
