/* Plain stand-in for Firebase (not served by any registry here). */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static volatile FirebaseApp instance;
    public final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        // Replaces the instance on each call, whereas Firebase returns the existing default app.
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }
}
