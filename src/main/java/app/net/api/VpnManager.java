package app.net.api;

import app.net.api.server.Server;

import kotlinx.coroutines.channels.Channel;

import java.util.List;

/**
 * Implementations define the behaviour; this fixes only the signatures.
 */
public interface VpnManager {

    void connect();

    void disconnect();

    void connectToServer(Server server, int i);

    void setConnectionCallback(Channel<Boolean> callback);

    List<String> filterHosts(String host, List<String> list);

}
