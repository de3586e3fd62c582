/*
 * AllServers2 models a server-list response whose short JSON keys map to fields through Gson's
 * @SerializedName, and it can be passed between components as a Parcelable. toServerGroups
 * flattens the normal and premium city lists into ServersList, describing each city by the id,
 * config and rating of its first server. hasServers, reached through isValid, reports whether
 * either list holds a city. The Parcel constructor reads the fields in the same order
 * writeToParcel writes them.
 */
package com.miderex.sdk.connection.model;

import app.net.api.server.Server;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class AllServers2 implements Parcelable {

    /**
     * isValid calls hasServers through this shared instance.
     */
    public static final Companion Companion = new Companion();
    public static final Parcelable.Creator<AllServers2> CREATOR = new Parcelable.Creator<AllServers2>() {
        @Override
        public AllServers2 createFromParcel(Parcel source) {
            return new AllServers2(source);
        }

        @Override
        public AllServers2[] newArray(int size) {
            return new AllServers2[size];
        }
    };

    @SerializedName("e")
    public int code;
    @SerializedName("cp")
    public int port;
    @SerializedName("s")
    public List<CityWithOneServerVo> normalServers;

    @SerializedName("p")
    public List<CityWithOneServerVo> premiumServers;

    /**
     * writeToParcel writes this map with writeSerializable, so the map and its lists must be
     * Serializable for parcelling to succeed.
     */
    @SerializedName("mm")
    public HashMap<String, List<Integer>> mcc;

    public AllServers2(int code, int port, List<CityWithOneServerVo> normalServers, List<CityWithOneServerVo> premiumServers, HashMap<String, List<Integer>> mcc) {
        this.code = code;
        this.port = port;
        this.normalServers = normalServers;
        this.premiumServers = premiumServers;
        this.mcc = mcc;
    }

    public final int getCode() {
        return code;
    }

    public final HashMap<String, List<Integer>> getMcc() {
        return this.mcc;
    }

    public final List<CityWithOneServerVo> getNormalServers() {
        return this.normalServers;
    }

    public final int getPort() {
        return this.port;
    }

    public final List<CityWithOneServerVo> getPremiumServers() {
        return this.premiumServers;
    }

    // Converts both city lists into server groups; a city without a server gets server id -1.
    public final app.net.api.server.ServersList toServerGroups() {
        // normal stays null when normalServers is null, so ServersList then receives null rather
        // than an empty list.
        List<Server> normal = null;
        if (this.normalServers != null) {
            // collectionSizeOrDefault gives the size of a Collection and falls back to 10
            // otherwise. Here it always receives a List, so the initial capacity equals the city
            // count.
            normal = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.normalServers, 10));
            for (CityWithOneServerVo city : this.normalServers) {
                int id = city.getCityId();
                String name = city.getCityName();
                String nation = city.getNation();
                String abbreviation = city.getAbbreviation();
                boolean premium = city.isPremium();
                // Each of the three lookups takes firstOrNull of the city's servers. For a city
                // with servers [s1, s2], only s1's id, config and rating are used and s2 is
                // dropped. For a city with a null or empty list, the result is serverId -1, config
                // null and rating null.
                List<ServersList.Server> servers = city.getServers();
                ServersList.Server server;
                int serverId;
                // firstOrNull returns null for an empty list, so an empty list and a null list
                // both fall through to -1.
                if (servers != null && (server = CollectionsKt.firstOrNull(servers)) != null) {
                    serverId = server.getServerId();
                } else {
                    serverId = -1;
                }
                List<ServersList.Server> servers2 = city.getServers();
                ServersList.Server server2;
                String config;
                if (servers2 != null && (server2 = CollectionsKt.firstOrNull(servers2)) != null) {
                    config = server2.getConfig();
                } else {
                    config = null;
                }
                List<ServersList.Server> servers3 = city.getServers();
                ServersList.Server server3;
                String rating;
                if (servers3 != null && (server3 = CollectionsKt.firstOrNull(servers3)) != null) {
                    rating = server3.getRating();
                } else {
                    rating = null;
                }
                // premium comes from city.isPremium(), not from which list the city was found in.
                normal.add(new Server(id, name, nation, abbreviation, premium, serverId, config, rating));
            }
        }

        // premiumList uses exactly the same mapping as the normal list, and stays null when
        // premiumServers is null.
        List<Server> premiumList = null;
        if (this.premiumServers != null) {
            premiumList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.premiumServers, 10));
            for (CityWithOneServerVo city : this.premiumServers) {
                int id = city.getCityId();
                String name = city.getCityName();
                String nation = city.getNation();
                String abbreviation = city.getAbbreviation();
                boolean premium = city.isPremium();
                List<ServersList.Server> servers = city.getServers();
                ServersList.Server server;
                int serverId;
                if (servers != null && (server = CollectionsKt.firstOrNull(servers)) != null) {
                    serverId = server.getServerId();
                } else {
                    serverId = -1;
                }
                List<ServersList.Server> servers2 = city.getServers();
                ServersList.Server server2;
                String config;
                if (servers2 != null && (server2 = CollectionsKt.firstOrNull(servers2)) != null) {
                    config = server2.getConfig();
                } else {
                    config = null;
                }
                List<ServersList.Server> servers3 = city.getServers();
                ServersList.Server server3;
                String rating;
                if (servers3 != null && (server3 = CollectionsKt.firstOrNull(servers3)) != null) {
                    rating = server3.getRating();
                } else {
                    rating = null;
                }
                premiumList.add(new Server(id, name, nation, abbreviation, premium, serverId, config, rating));
            }
        }
        // The normal list is passed first and the premium list second.
        return new app.net.api.server.ServersList(normal, premiumList);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order code, port, normal list, premium list, mcc must match the reads in
        // AllServers2(Parcel).
        dest.writeInt(this.code);
        dest.writeInt(this.port);
        dest.writeTypedList(this.normalServers);
        dest.writeTypedList(this.premiumServers);
        dest.writeSerializable(this.mcc);
    }

    public AllServers2(final Parcel source) {
        // The reads run in write order. A list written as null by writeTypedList comes back as
        // null. The cast of readSerializable is unchecked.
        this(source.readInt(), source.readInt(), source.createTypedArrayList(CityWithOneServerVo.CREATOR), source.createTypedArrayList(CityWithOneServerVo.CREATOR), (HashMap<String, List<Integer>>) source.readSerializable());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Whether servers holds any city at all. */
    public static boolean isValid(AllServers2 servers) {
        // Returns false for null input, and otherwise returns true only if at least one of the two
        // lists is non-empty.
        return Companion.hasServers(servers);
    }

    public static final class Companion {

        public Companion() {
        }

        /**
         * The premium list is checked only when the normal list is null or empty. For example, an
         * empty normal list with one premium city gives true, and null for both lists gives false.
         */
        public final boolean hasServers(AllServers2 servers) {
            if (servers != null) {
                List<CityWithOneServerVo> normalServers = servers.getNormalServers();
                if (normalServers == null || normalServers.isEmpty()) {
                    List<CityWithOneServerVo> premiumServers = servers.getPremiumServers();
                    return !(premiumServers == null || premiumServers.isEmpty());
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof AllServers2) {
                AllServers2 servers = (AllServers2) other;
                // Lists and the map are compared with Objects.equals, so two null fields count as
                // equal.
                if (this.code == servers.code && this.port == servers.port && Objects.equals(this.normalServers, servers.normalServers) && Objects.equals(this.premiumServers, servers.premiumServers) && Objects.equals(this.mcc, servers.mcc)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Example with code 2, port 3 and all lists and the map null: (2*31+3)*31=2015, then
        // (2015+0)*31=62465, then (62465+0)*31=1936415, and the result is 1936415+0=1936415.
        int result = (this.code * 31 + this.port) * 31;
        result = (result + (this.normalServers != null ? this.normalServers.hashCode() : 0)) * 31;
        result = (result + (this.premiumServers != null ? this.premiumServers.hashCode() : 0)) * 31;
        return result + (this.mcc != null ? this.mcc.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "AllServers2(code=" + this.code + ", port=" + this.port + ", normalServers=" + this.normalServers + ", premiumServers=" + this.premiumServers + ", mcc=" + this.mcc + ")";
    }
}
