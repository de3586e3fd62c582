/*
 * Customizes a VPN service built on an SDK base class. It supplies the notification layout, a tap
 * intent that opens MainActivity, the small icon, and package names to exclude. createContentView
 * and createBigContentView each build a fresh RemoteViews through createDefaultView and keep it in
 * a field. updateStatus later edits both stored views with duration, connection text and switch
 * icon. Base-class notification calls are wrapped so any throwable is logged rather than
 * propagated, and all logging uses the "vpn-service" tag.
 */
package com.free.vpn.shoora;

import app.core.common.base.ext.Loggable;
import app.recommend.FormatUtils;
import app.core.common.vpn.prefs.PrefsKt;

import kotlin.collections.CollectionsKt;
import kotlin.random.Random;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.fast.vpn.lightspeed.R;
import com.free.vpn.shoora.main.MainActivity;
import com.miderex.sdk.AppVpnService;

import java.util.List;

public final class VpnAppService extends AppVpnService implements Loggable {
    /**
     * Both fields are replaced on each create call, so updateStatus works on the most recently
     * built views. They stay null until first built, and updateStatus skips them while null.
     */
    public RemoteViews contentView;
    public RemoteViews bigContentView;

    @Override
    public List<String> getNotUsingProxyApps() {
        return null;
    }

    @Override
    public PendingIntent createConfigureIntent() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("source", 10010);
        // CLEAR_TOP with SINGLE_TOP makes an existing MainActivity at the top of a cleared stack
        // receive the intent instead of a new instance being created.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is a random value from 0 to 999. Different codes keep this
        // PendingIntent apart from earlier ones with the same intent, though two calls can still
        // draw the same code.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, Random.Default.nextInt(1000), resultIntent, 0);
        return resultPendingIntent;
    }

    @Override
    public RemoteViews createContentView(boolean isConnected) {
        logMessage("getCustomContentView");
        contentView = createDefaultView(isConnected);
        return contentView;
    }

    @Override
    public RemoteViews createBigContentView(boolean isConnected) {
        logMessage("getCustomBigContentView");
        bigContentView = createDefaultView(isConnected);
        return bigContentView;
    }

    @Override
    public int getSmallIconRes() {
        logMessage("getSmallIcon");
        return R.mipmap.app_icon_small;
    }

    @Override
    public void onIntentCleared(PendingIntent activityIntent) {
        logMessage("showStoppingNotification");
        try {
            // Any throwable from the base class is logged, so a notification failure does not
            // crash the service.
            super.onIntentCleared(activityIntent);
        } catch (Throwable ignored) {
            Loggable.DefaultImpls.log(this, "error", ignored, false);
        }
    }

    @Override
    public void showNotification(PendingIntent activityIntent, String message, boolean online) {
        logMessage("showKeepAliveNotification");
        try {
            super.showNotification(activityIntent, message, online);
        } catch (Throwable ignored) {
            Loggable.DefaultImpls.log(this, "error", ignored, false);
        }
    }

    /**
     * Speed, country and pause arguments are not read. A null duration is formatted as 0, and
     * unlike createDefaultView this makes textDuration visible.
     */
    @Override
    public void updateStatus(boolean connected, Long duration, Long uploadSpeed, Long downloadSpeed, String country, Boolean pause) {
        for (RemoteViews view : CollectionsKt.listOf(new RemoteViews[]{contentView, bigContentView})) {
            if (view != null) {
                try {
                    // Uses the same theme-dependent title colours as createDefaultView, so updated
                    // and fresh views look alike.
                    if (PrefsKt.isDarkTheme(this)) {
                        view.setTextColor(R.id.textTitle, 0xffffffff);
                    } else {
                        view.setTextColor(R.id.textTitle, 0xff212121);
                    }
                    view.setViewVisibility(R.id.textDuration, View.VISIBLE);
                    view.setTextViewText(R.id.textDuration, FormatUtils.INSTANCE.formatDuration(duration == null ? 0L : duration));
                    view.setTextViewText(R.id.textDetail, connected ? "Connected" : "Disconnected");
                    view.setImageViewResource(R.id.imageSwitch, connected ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
                } catch (Throwable ignored) {
                    Loggable.DefaultImpls.log(this, "error", ignored, false);
                }
            }

        }
    }


    /**
     * Builds a new view each call with the duration hidden; it only becomes visible once
     * updateStatus runs on the stored copy.
     */
    public final RemoteViews createDefaultView(boolean isConnected) {
        logMessage("createDefaultView");
        RemoteViews viewDefault = new RemoteViews(getPackageName(), R.layout.layout_notification_keep_alive);
        if (PrefsKt.isDarkTheme(this)) {
            viewDefault.setTextColor(R.id.textTitle, 0xffffffff);
        } else {
            viewDefault.setTextColor(R.id.textTitle, 0xff212121);
        }
        viewDefault.setViewVisibility(R.id.textDuration, View.GONE);
        viewDefault.setTextViewText(R.id.textDetail, isConnected ? "Connected" : "Disconnected");
        viewDefault.setImageViewResource(R.id.imageSwitch, isConnected ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
        return viewDefault;
    }

    /**
     * Builds a new mutable list of package names on each call and hands it to the SDK base class
     * as the apps to disallow.
     */
    @Override
    public List<String> getDisallowedApps() {
        return CollectionsKt.mutableListOf(new String[]{"com.bittorrent.client",
                "com.bittorrent.client.pro",
                "com.utorrent.client",
                "com.utorrent.client.pro",
                "com.bittorrent.bundle",
                "com.delphicoder.flud",
                "com.mobilityflow.torrent",
                "com.vuze.torrent.downloader",
                "hu.tagsoft.ttorrent.lite",
                "com.teeonsoft.ztorrent",
                "co.we.torrent",
                "com.ap.transmission.btc",
                "com.torrentsearch.magnetsearch",
                "net.yupol.transmissionremote.app",
                "com.gabordemko.torrnado",
                "hu.tagsoft.ttorrent.lite",
                "com.Kumargoura.torrent",
                "com.halle.torrentdownloader",
                "intelligems.torrdroid",
                "com.frostwire.android",
                "com.foossi.bitcloud",
                "com.delphicoder.flud.paid",
                "com.kelmatech.torrentsearchengine.app",
                "com.biglybt.android.client",
                "com.AndroidA.DroiDownloader",
                "com.mediastream.torrentdownloader",
                "com.vuze.android.remote",
                "org.btorrent.hgcor",
                "com.akingi.torrent",
                "net.yupol.transmissionremote.app",
                "ru.jsql.android.torrent",
                "com.neogb.rtac",
                "com.Kumargoura.torrent",
                "com.haris.coding.muvi",
                "torrentvillalite.romreviewer.com",
                "smartsolutions.torrent.bittorrent.torrents.torrentclient",
                "com.bugfiesta.torrenthunter"
        });
    }

    @Override
    public List<String> getExtraTorrentPackages() {
        return CollectionsKt.emptyList();
    }

    @Override
    public String getTAG() {
        return "vpn-service";
    }

    @Override
    public void log(String text, Throwable error, boolean onlyInDebug) {
        Loggable.DefaultImpls.log(this, text, error, onlyInDebug);
    }

    @Override
    public void logException(Throwable e) {
        Loggable.DefaultImpls.logException(this, e);
    }

    public void logMessage(String text) {
        Loggable.DefaultImpls.logMessage(this, text);
    }
}
