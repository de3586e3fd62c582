/*
 * VpnManager.registerConnectingListener hands an implementation to VpnRepository, and connect,
 * changeServer, checkServerConnection and ping throw until one is registered there.
 */
package app.net.api;

import app.net.api.server.Server;

import kotlinx.coroutines.channels.Channel;

import java.util.List;

/**
 * Implementations define the behaviour; this fixes only the signatures.
 */
public interface ConnectingListener {

    void connect();

    void disconnect();

    void onServerError(Server server, int code);

    void onFetchVpnPermission(Channel<Boolean> callback);

    List<String> filterHosts(String host, List<String> list);

}
