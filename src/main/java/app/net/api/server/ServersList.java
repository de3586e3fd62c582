/*
 * Gson-parsed pair of server lists, with key s for normal and key p for premium. equals, hashCode
 * and toString delegate to the lists and, through them, to Server.
 */
package app.net.api.server;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ServersList {
    @SerializedName("s")
    public List<Server> normalServers;

    @SerializedName("p")
    public List<Server> premiumServers;

    public ServersList(List<Server> normalServers, List<Server> premiumServers) {

        this.normalServers = normalServers;
        this.premiumServers = premiumServers;
    }

    public final List<Server> getNormalServers() {
        return normalServers;
    }

    public final List<Server> getPremiumServers() {
        return premiumServers;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ServersList) {
                ServersList serversList = (ServersList) other;
                // List equality is element-wise and order-sensitive, and a null list equals only
                // another null list.
                if (!Intrinsics.areEqual(this.normalServers, serversList.normalServers) || !Intrinsics.areEqual(this.premiumServers, serversList.premiumServers)) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A null list hashes as 0. Example: an empty normal list hashes to 1 and a null premium
        // list to 0, giving 1 * 31 + 0 = 31. Swapped, the result is 0 * 31 + 1 = 1, so the
        // position of each list matters.
        List<Server> servers = this.normalServers;
        int premiumHash = 0;
        int normalHash;
        if (servers != null) {
            normalHash = servers.hashCode();
        } else {
            normalHash = 0;
        }

        servers = this.premiumServers;
        if (servers != null) {
            premiumHash = servers.hashCode();
        }

        return normalHash * 31 + premiumHash;
    }

    @Override
    public String toString() {
        return "ServersList(normalServers=" + this.normalServers + ", premiumServers=" + this.premiumServers + ")";
    }
}
