/*
 * Holds one proxy endpoint in two forms: Gson fills the public fields from JSON by their
 * serialized names, and the object moves between processes as a Parcelable. The private Parcel
 * constructor reads exactly the sequence that writeToParcel writes, with strings and ints
 * interleaved and each boolean packed as an int, so the two lists must change together. The
 * accessors only return fields, and some pairs give two names to one value. The plugin checks
 * treat null and empty options alike as off, and toString goes through formatLog.
 */
package com.miderex.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A shadowsocks endpoint: the decoded {@code conf} of a server entry (Gson) and what the client
 * hands the VPN service (Parcelable). Fields and accessors are both public, as callers use both.
 */
public final class Proxy implements Parcelable {
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    /** Address ss-local connects to (name or IP). */
    @SerializedName("host")
    public String host;
    /** IP of the host; the port-800 list is fetched from it. */
    @SerializedName("ip")
    public String ip;
    @SerializedName("port")
    public int port;
    @SerializedName("method")
    public String method;
    /**
     * The JSON name is password, but the field is key, and getKey returns it.
     */
    @SerializedName("password")
    public String key;
    @SerializedName("protocol")
    public int protocol;
    @SerializedName("sid")
    public int serverId;
    @SerializedName("isp")
    public boolean isPremium;
    /**
     * Starts true, so a Proxy built with the no-argument constructor counts as enabled. Gson,
     * which can use that constructor, only overwrites the value when the JSON has an enabled
     * entry.
     */
    @SerializedName("enabled")
    public boolean enabled = true;
    @SerializedName("expired")
    public boolean isExpired;
    @SerializedName("disabled")
    public boolean isDisabled;
    /** The city's country code; set by the client from the server list, not from conf. */
    @SerializedName("abrv")
    public String abbreviation;
    @SerializedName("o")
    public boolean flagO;
    @SerializedName("ff")
    public String ffPluginOptions;
    @SerializedName("vv")
    public String vvPluginOptions;

    /**
     * Leaves every field at its default, and callers or Gson fill the fields directly.
     */
    public Proxy() {
    }

    /**
     * Must read in writeToParcel's order, for example the int port right after the string ip. A
     * boolean comes back true only for an int of exactly 1.
     */
    private Proxy(Parcel in) {
        id = in.readString();
        name = in.readString();
        host = in.readString();
        ip = in.readString();
        port = in.readInt();
        method = in.readString();
        key = in.readString();
        protocol = in.readInt();
        serverId = in.readInt();
        isPremium = in.readInt() == 1;
        enabled = in.readInt() == 1;
        isExpired = in.readInt() == 1;
        isDisabled = in.readInt() == 1;
        abbreviation = in.readString();
        flagO = in.readInt() == 1;
        ffPluginOptions = in.readString();
        vvPluginOptions = in.readString();
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public int protocol() {
        return protocol;
    }

    public int serverId() {
        return serverId;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns host, not ip, so it gives the same value as host().
     */
    public String getServer() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getKey() {
        return key;
    }

    public String getMethod() {
        return method;
    }

    public boolean isFlagOEnabled() {
        return flagO;
    }

    public boolean isFfPluginEnabled() {
        // Null and empty both count as off, so an empty ff value in the JSON leaves the plugin
        // disabled.
        return ffPluginOptions != null && !ffPluginOptions.isEmpty();
    }

    public String getFfPluginOptions() {
        return ffPluginOptions;
    }

    public boolean isVvPluginEnabled() {
        return vvPluginOptions != null && !vvPluginOptions.isEmpty();
    }

    public String getVvPluginOptions() {
        return vvPluginOptions;
    }

    /** Names the proxy in logs without its key. */
    public String formatLog() {
        // ip and the plugin options are also left out, and null fields print as the word null.
        return "Proxy(id=" + id + ", name=" + name + ", host=" + host + ":" + port + ", method=" + method
                + ", server=" + serverId + ", premium=" + isPremium + ")";
    }

    @Override
    public String toString() {
        return formatLog();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(host);
        dest.writeString(ip);
        dest.writeInt(port);
        dest.writeString(method);
        dest.writeString(key);
        dest.writeInt(protocol);
        dest.writeInt(serverId);
        // Booleans go out as 1 or 0, the form the Parcel constructor reads back.
        dest.writeInt(isPremium ? 1 : 0);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(isExpired ? 1 : 0);
        dest.writeInt(isDisabled ? 1 : 0);
        dest.writeString(abbreviation);
        dest.writeInt(flagO ? 1 : 0);
        dest.writeString(ffPluginOptions);
        dest.writeString(vvPluginOptions);
    }

    /**
     * Hands each Parcel to the private constructor. newArray only sizes an array of nulls.
     */
    public static final Creator<Proxy> CREATOR = new Creator<Proxy>() {
        @Override
        public Proxy createFromParcel(Parcel in) {
            return new Proxy(in);
        }

        @Override
        public Proxy[] newArray(int size) {
            return new Proxy[size];
        }
    };
}
