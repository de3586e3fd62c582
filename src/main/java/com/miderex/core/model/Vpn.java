/*
 * Vpn carries a list of Proxy entries plus three flags and can be passed between Android
 * components as a Parcelable. writeToParcel writes the typed list and then three ints, and the
 * Parcel constructor reads them back in that same order. equals, hashCode and toString all use all
 * four fields.
 */
package com.miderex.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public final class Vpn implements Parcelable {
    /**
     * Android finds this field by name to rebuild a Vpn from a Parcel. It is assigned in the
     * static block, so it is set before any instance is unparceled.
     */
    public static final Parcelable.Creator<Vpn> CREATOR;
    public ArrayList<Proxy> proxies;
    public boolean isAd;
    public boolean isSuccess;
    public boolean isFromCache;

    static {
        new Companion();
        CREATOR = new Parcelable.Creator<Vpn>() {
            @Override
            public Vpn createFromParcel(Parcel source) {
                return new Vpn(source);
            }

            @Override
            public Vpn[] newArray(int size) {
                return new Vpn[size];
            }
        };
    }

    public Vpn(ArrayList<Proxy> proxies, boolean isAd, boolean isSuccess, boolean isFromCache) {
        this.proxies = proxies;
        this.isAd = isAd;
        this.isSuccess = isSuccess;
        this.isFromCache = isFromCache;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (list, isAd, isSuccess, isFromCache) must match the read order in
        // Vpn(Parcel). Adding or reordering a field here without changing that constructor
        // misaligns every later read.
        dest.writeTypedList(proxies);
        dest.writeInt(isAd ? 1 : 0);
        dest.writeInt(isSuccess ? 1 : 0);
        dest.writeInt(isFromCache ? 1 : 0);
    }

    public Vpn(Parcel source) {
        // Java evaluates arguments left to right, so the three reads fill isAd, isSuccess and
        // isFromCache in write order. Only a stored 1 gives true, and any other int gives false.
        this(source.createTypedArrayList(Proxy.CREATOR), 1 == source.readInt(), 1 == source.readInt(),
                1 == source.readInt());
    }

    public Vpn() {
        // Starts with an empty, non-null proxy list and all flags false.
        this(new ArrayList<>(), false, false, false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Vpn) {
                Vpn vpn = (Vpn) other;
                if (Objects.equals(proxies, vpn.proxies) && isAd == vpn.isAd && isSuccess == vpn.isSuccess
                        && isFromCache == vpn.isFromCache) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example with proxies null, isAd true and the other flags false: 0*31=0, then
        // (0+1)*31=31, then (31+0)*31=961, and the result is 961+0=961.
        int result = (proxies != null ? proxies.hashCode() : 0) * 31;
        result = (result + (isAd ? 1 : 0)) * 31;
        result = (result + (isSuccess ? 1 : 0)) * 31;
        return result + (isFromCache ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Vpn(proxies=" + proxies + ", isAd=" + isAd + ", isSuccess=" + isSuccess + ", isFromCache="
                + isFromCache + ")";
    }

    public static final class Companion {
        public Companion() {}
    }
}
