/*
 * Minimal AppVpnService subclass in which two overrides throw, status updates are ignored, the
 * small icon resource is 0, and both notification views are RemoteViews built from a fixed package
 * string with layout id 0.
 */
package com.miderex.sdk;

import kotlin.NotImplementedError;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import java.util.List;

public final class DemoService extends AppVpnService {

    @Override
    public PendingIntent createConfigureIntent() {
        // NotImplementedError is an Error, not an Exception, so a caller's catch (Exception) will
        // not stop it.
        throw new NotImplementedError("An operation is not implemented: " + "not implemented");
    }

    @Override
    public List<String> getExtraTorrentPackages() {
        // Throws the same way as createConfigureIntent whenever the service asks for extra
        // packages.
        throw new NotImplementedError("An operation is not implemented: " + "Not yet implemented");
    }

    @Override
    public void updateStatus(boolean connected, Long duration, Long speedUp, Long speedDown, String serverName, Boolean isAccelerating) {

    }

    @Override
    public int getSmallIconRes() {
        return 0;
    }

    @Override
    public RemoteViews createContentView(boolean isActive) {
        // The same package string and layout id are used whether or not isActive is set, and
        // createBigContentView does the same.
        return new RemoteViews("hhh", 0);
    }

    @Override
    public RemoteViews createBigContentView(boolean isActive) {
        return new RemoteViews("hhh", 0);
    }

}
