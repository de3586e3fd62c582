/*
 * Listens for the wallpaper-changed broadcast once registered with a Context, and forwards each
 * matching broadcast to a single UpdateListener. setListener must be called before a broadcast can
 * arrive, because onReceive calls the listener without a null check. register and unregister
 * should be paired on the same Context; Android throws IllegalArgumentException when unregistering
 * a receiver that is not registered.
 */
package com.miderex.sdk;

import app.tunnel.util.DebugLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Objects;

public final class UiModeReceiver extends BroadcastReceiver {

    public UpdateListener listener;

    /**
     * Register the receiver.
     */
    public final void register(Context context) {
        // The filter holds only this one action, and onReceive checks for the same string.
        context.registerReceiver(this, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
    }

    /**
     * Unregister the receiver.
     */
    public final void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Objects.equals returns false for a null action instead of throwing.
        if (Objects.equals(intent.getAction(), "android.intent.action.WALLPAPER_CHANGED")) {
            DebugLog.logMessage("UiModeReceive", () -> "onUpdate");
            // A NullPointerException occurs here if no listener has been set.
            this.listener.onUpdate();
        }
    }

    /**
     * Defines the callback interface for [UiModeReceiver].
     */
    public interface UpdateListener {
        /**
         * A method called when the wallpaper changed.
         */
        void onUpdate();
    }

    /**
     * The listener can be replaced at any time, and the field is also public.
     */
    public final void setListener(UpdateListener listener) {
        this.listener = listener;
    }
}
