/*
 * Tracks the device's networks through ConnectivityManager callbacks and publishes, through two
 * LiveData objects, whether any network is usable and which one to use. Nothing is reported until
 * register is called. onAvailable and onLost maintain a set of known networks, and findBestNetwork
 * picks from that set, favoring networks with a listed transport and no VPN transport. Transport
 * checks query the current capabilities on every call instead of caching them.
 */
package app.net.monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.lifecycle.MutableLiveData;

import app.tunnel.util.DebugLog;
import app.memory.data.DeviceInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class NetworkMonitor extends ConnectivityManager.NetworkCallback implements NetworkObserver {
    /**
     * Receives true when a network is posted and false once the tracked set becomes empty.
     */
    public final MutableLiveData<Boolean> availableLiveData;
    /**
     * Insertion order is kept, so on ties findBestNetwork returns the earliest added candidate.
     * Adding a network twice has no effect.
     */
    public Set<Network> networks;
    public final MutableLiveData<Network> networkLiveData;

    public NetworkMonitor(MutableLiveData<Boolean> liveData, MutableLiveData<Network> networkType) {
        super();
        this.availableLiveData = liveData;
        this.networkLiveData = networkType;
        this.networks = new LinkedHashSet<>();
    }

    @Override
    public void register(Context context) {
        // When DeviceInfo has no ConnectivityManager, nothing is registered and neither LiveData
        // is ever posted.
        NetworkRequest build = new NetworkRequest.Builder().build();
        ConnectivityManager connectivityManager = DeviceInfo.getInstance().getConnectivityManager();
        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(build, this);
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        DebugLog.logMessage("NetworkRepository", () -> "new available network=" + network);
        // The new network is added before the choice so it is a candidate. If no network
        // qualifies, the new one is posted anyway. Example: wifi is known and a VPN network
        // arrives, so wifi is posted.
        this.networks.add(network);
        Network bestNetwork = findBestNetwork();
        postAvailable(bestNetwork != null ? bestNetwork : network);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        // Drops the lost network, then any left with none of the listed transports. Availability
        // turns false only when the set empties; otherwise the best network left is posted.
        CollectionsKt.removeAll(this.networks, it -> it.equals(network));
        // Example: with {wifi, vpn} and wifi lost, the VPN is left. If it reports only transport
        // 4, hasAnyTransport is false, it is dropped, the set empties and availability goes false.
        CollectionsKt.removeAll(this.networks, it -> !hasAnyTransport(it));
        if (this.networks.size() == 0) {
            postUnavailable();
        } else {
            Network bestNetwork = findBestNetwork();
            // When no network qualifies, nothing is posted and both LiveData keep their previous
            // values.
            if (bestNetwork != null) {
                postAvailable(bestNetwork);
            }
        }
    }

    @Override
    public void onLosing(Network network, int i) {
        super.onLosing(network, i);
    }

    // Prefers a usable network without VPN transport (4), else falls back to a VPN network
    public final Network findBestNetwork() {
        // First pass keeps only networks reporting at least one of the listed transports.
        List<Network> connected = new ArrayList<>();
        for (Network network : this.networks) {
            if (hasAnyTransport(network)) {
                connected.add(network);
            }
        }
        for (Network network : connected) {
            if (!hasTransport(network, 4)) {
                return network;
            }
        }
        // The fallback scans every tracked network, not just the first-pass ones, so a network
        // reporting only VPN transport can still be returned here.
        for (Network network : this.networks) {
            if (hasTransport(network, 4)) {
                return network;
            }
        }
        // Reached when the set is empty or no network has capabilities with either kind of
        // transport.
        return null;
    }

    @Override
    public void postAvailable(Network network) {
        // postValue delivers later on the main thread, and rapid posts may merge so observers see
        // only the latest value.
        this.availableLiveData.postValue(true);
        this.networkLiveData.postValue(network);
    }

    /**
     * networkLiveData is left holding the last posted network.
     */
    public void postUnavailable() {
        this.availableLiveData.postValue(false);
    }

    // Transports: cellular (0), wifi (1), ethernet (3), wifi aware (5), bluetooth (2), lowpan (6)
    public final boolean hasAnyTransport(Network network) {
        ConnectivityManager connectivityManager = DeviceInfo.getInstance().getConnectivityManager();
        NetworkCapabilities networkCapabilities;
        if (connectivityManager != null) {
            networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        } else {
            networkCapabilities = null;
        }
        boolean cellular = networkCapabilities != null ? networkCapabilities.hasTransport(0) : false;
        boolean wifi = networkCapabilities != null ? networkCapabilities.hasTransport(1) : false;
        boolean ethernet = networkCapabilities != null ? networkCapabilities.hasTransport(3) : false;
        // Transports 5 and 6 count only from API 26 and 27 respectively; below those levels they
        // are treated as absent.
        boolean wifiAware = Build.VERSION.SDK_INT >= 26 && networkCapabilities != null
                ? networkCapabilities.hasTransport(5) : false;
        boolean bluetooth = networkCapabilities != null ? networkCapabilities.hasTransport(2) : false;
        boolean lowpan = Build.VERSION.SDK_INT >= 27 && networkCapabilities != null
                ? networkCapabilities.hasTransport(6) : false;
        return cellular || wifi || ethernet || wifiAware || bluetooth || lowpan;
    }

    /**
     * Returns false when there is no ConnectivityManager or the network has no capabilities, for
     * example once it has gone away.
     */
    public final boolean hasTransport(Network network, int i) {
        ConnectivityManager connectivityManager = DeviceInfo.getInstance().getConnectivityManager();
        NetworkCapabilities networkCapabilities;
        if (connectivityManager != null) {
            networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        } else {
            networkCapabilities = null;
        }
        if (networkCapabilities != null) {
            return networkCapabilities.hasTransport(i);
        }
        return false;
    }
}
