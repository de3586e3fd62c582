package app.device.info;

import aNAm.aNAD;
import aNAm.aNAw;

import android.net.Network;

/**
 * Passes the request on unchanged. The stored network does not affect it here.
 */
public final class NetworkHolder implements aNAw {

    public Network network;

    @Override
    public aNAD aNA(aNAw.aNA chain) {
        return chain.aNA(chain.aNAe());
    }

    /**
     * Static helper that replaces the stored network; null is accepted.
     */
    public static final void setNetwork(NetworkHolder holder, Network value) {
        holder.network = value;
    }

}
