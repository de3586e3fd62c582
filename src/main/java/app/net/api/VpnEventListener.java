/*
 * Callback set for a VPN session: action changes, periodic traffic status, the chosen Server, and
 * connection close with totals and an error code.
 */
package app.net.api;

import app.net.api.server.Server;

public interface VpnEventListener {
    void onActionChanged(String auth);

    void onVpnStatusUpdate(Long bytesIn, Long bytesOut, String address, Integer duration, String vpnId, Integer bufferSize, Boolean isFullTest, long totalSent);

    void onServerSelected(Server server);

    void onConnectionClosed(Long receiveTime, Long sendTime, Long totalSet, Long receivedPackets, String address, Integer duration, String vpnId, Integer bufferSize, Boolean isFullTest, int tag, long errorCode);

}
