/*
 * Data record for one VPN server, filled by Gson from short JSON keys and given value semantics
 * over all eight fields. equals and hashCode cover the same fields, so two Servers with equal data
 * are interchangeable as map keys and in list comparisons such as those in ServersList. toString
 * prints every field.
 */
package app.net.api.server;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.annotations.SerializedName;

public final class Server {
    /**
     * Gson maps the JSON key cid to this field, and each other annotated field follows the same
     * pattern with its own key.
     */
    @SerializedName("cid")
    public int cityId;

    @SerializedName("cty")
    public String cityName;

    @SerializedName("crty")
    public String nation;

    @SerializedName("abrv")
    public String abbreviation;

    @SerializedName("isp")
    public boolean isPremium;

    @SerializedName("id")
    public int serverId;

    @SerializedName("conf")
    public String config;

    @SerializedName("ss")
    public String rating;

    public Server(int cityId, String cityName, String nation, String abbreviation, boolean isPremium, int serverId, String config, String rating) {
        this.cityId = cityId;
        this.cityName = cityName;
        this.nation = nation;
        this.abbreviation = abbreviation;
        this.isPremium = isPremium;
        this.serverId = serverId;
        this.config = config;
        this.rating = rating;
    }

    public final String getAbbreviation() {
        return abbreviation;
    }

    public final int getCityId() {
        return cityId;
    }

    public final String getCityName() {
        return cityName;
    }

    public final String getConfig() {
        return config;
    }

    public final String getNation() {
        return nation;
    }

    public final String getRating() {
        return rating;
    }

    public final int getServerId() {
        return serverId;
    }

    public final boolean isPremium() {
        return isPremium;
    }

    @Override
    public boolean equals(Object other) {
        // Identity returns true at once, and anything that is not a Server, including null,
        // returns false. Otherwise any single differing field makes the result false, and strings
        // are compared null-safely.
        if (this != other) {
            if (other instanceof Server) {
                Server server = (Server) other;
                if (this.cityId != server.cityId || !Intrinsics.areEqual(this.cityName, server.cityName) || !Intrinsics.areEqual(this.nation, server.nation) || !Intrinsics.areEqual(this.abbreviation, server.abbreviation) || this.isPremium != server.isPremium || this.serverId != server.serverId || !Intrinsics.areEqual(this.config, server.config) || !Intrinsics.areEqual(this.rating, server.rating)) {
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
        // A standard fold with the multiplier 31 over the fields in declaration order. Null
        // strings count as 0 and isPremium as 1 or 0, and int overflow simply wraps. Example of
        // the first step: cityId 2 gives 62 before cityName's hash is added.
        int result = this.cityId * 31;
        String cityName = this.cityName;
        result = (result + (cityName != null ? cityName.hashCode() : 0)) * 31;
        String nation = this.nation;
        result = (result + (nation != null ? nation.hashCode() : 0)) * 31;
        String abbreviation = this.abbreviation;
        result = (result + (abbreviation != null ? abbreviation.hashCode() : 0)) * 31;
        int premium = this.isPremium ? 1 : 0;
        // serverId enters here, between isPremium and config, keeping the same field order that
        // equals uses.
        result = ((result + premium) * 31 + this.serverId) * 31;
        String config = this.config;
        result = (result + (config != null ? config.hashCode() : 0)) * 31;
        String rating = this.rating;
        return result + (rating != null ? rating.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Server(cityId=" + this.cityId + ", cityName=" + this.cityName + ", nation=" + this.nation + ", abbreviation=" + this.abbreviation + ", isPremium=" + this.isPremium + ", serverId=" + this.serverId + ", config=" + this.config + ", rating=" + this.rating + ")";
    }
}
