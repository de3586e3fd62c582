/*
 * Holds seven tunnel settings: a local SOCKS5 address and port, a local DNS address and port, and
 * three further addresses. Instances compare and hash by value. The constructor rejects null
 * strings, but the public fields are mutable and can later be set to null, and equals, hashCode
 * and toString all tolerate that.
 */
package app.tunnel.config;

import kotlin.jvm.internal.Intrinsics;

/**
 * 隧道配置
 */
public final class Config {
    public String localSocks5Address;
    public int localSocks5Port;
    public String localDnsAddress;
    public int localDnsPort;
    public String tunAddress;
    public String vpnNormalAddress;
    public String vpnDnsAddress;

    /**
     * Each string argument must be non-null, or checkNotNullParameter throws naming the parameter.
     * Ports are not range-checked, so any int is accepted.
     */
    public Config(String localSocks5Address,
           int localSocks5Port,
           String localDnsAddress,
           int localDnsPort,
           String tunAddress,
           String vpnNormalAddress,
           String vpnDnsAddress) {
        Intrinsics.checkNotNullParameter(localSocks5Address, "localSocks5Address");
        Intrinsics.checkNotNullParameter(localDnsAddress, "localDnsAddress");
        Intrinsics.checkNotNullParameter(tunAddress, "tunAddress");
        Intrinsics.checkNotNullParameter(vpnNormalAddress, "vpnNormalAddress");
        Intrinsics.checkNotNullParameter(vpnDnsAddress, "vpnDnsAddress");

        this.localSocks5Address = localSocks5Address;
        this.localSocks5Port = localSocks5Port;
        this.localDnsAddress = localDnsAddress;
        this.localDnsPort = localDnsPort;
        this.tunAddress = tunAddress;
        this.vpnNormalAddress = vpnNormalAddress;
        this.vpnDnsAddress = vpnDnsAddress;
    }

    public final String getLocalDnsAddress() {
        return this.localDnsAddress;
    }

    public final int getLocalDnsPort() {
        return this.localDnsPort;
    }

    public final String getLocalSocks5Address() {
        return this.localSocks5Address;
    }

    public final int getLocalSocks5Port() {
        return this.localSocks5Port;
    }

    public final String getTunAddress() {
        return this.tunAddress;
    }

    public final String getVpnDnsAddress() {
        return this.vpnDnsAddress;
    }

    public final String getVpnNormalAddress() {
        return this.vpnNormalAddress;
    }

    @Override
    public boolean equals(Object other) {
        // A reference to the same object returns true at once. Otherwise other must be a Config
        // whose seven fields all match. Strings are compared with Intrinsics.areEqual, which
        // treats two nulls as equal.
        if (this != other) {
            if (other instanceof Config) {
                Config that = (Config)other;
                if (Intrinsics.areEqual(this.localSocks5Address, that.localSocks5Address)
                    && this.localSocks5Port == that.localSocks5Port
                    && Intrinsics.areEqual(this.localDnsAddress, that.localDnsAddress)
                    && this.localDnsPort == that.localDnsPort
                    && Intrinsics.areEqual(this.tunAddress, that.tunAddress)
                    && Intrinsics.areEqual(this.vpnNormalAddress, that.vpnNormalAddress)
                    && Intrinsics.areEqual(this.vpnDnsAddress, that.vpnDnsAddress)) {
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
        String socks5Address = this.localSocks5Address;
        // Folds the fields in declaration order with multiplier 31, counting null strings as 0, so
        // equal objects hash alike. Example: with localSocks5Port 1 and every other field 0 or
        // null, this line gives 31^3 = 29791. The next two steps multiply by 31 twice more, and
        // the result is 31^5 = 28629151.
        int result = ((((socks5Address != null ? socks5Address.hashCode() : 0) * 31 + this.localSocks5Port) * 31 + (this.localDnsAddress != null ? this.localDnsAddress.hashCode() : 0)) * 31 + this.localDnsPort) * 31;
        String field = this.tunAddress;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;
        field = this.vpnNormalAddress;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;
        field = this.vpnDnsAddress;
        return result + (field != null ? field.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints all seven fields, including nulls, as "null".
        return "Config(localSocks5Address=" + this.localSocks5Address + ", localSocks5Port=" + this.localSocks5Port + ", localDnsAddress=" + this.localDnsAddress + ", localDnsPort=" + this.localDnsPort + ", tunAddress=" + this.tunAddress + ", vpnNormalAddress=" + this.vpnNormalAddress + ", vpnDnsAddress=" + this.vpnDnsAddress + ")";
    }
}
