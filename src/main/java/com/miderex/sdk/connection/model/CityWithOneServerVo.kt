/*
 * Holds one city entry read from JSON through the Gson field names, with an optional list of
 * servers, and carries it across Android parcels. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, so the two must change together. Sentinel city ids mark the
 * empty and unknown entries. Equality looks only at the city id, the nation, the first server's id
 * and the premium flag.
 */
package com.miderex.sdk.connection.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class CityWithOneServerVo(
    @SerializedName("cid") val cityId: Int,
    @SerializedName(value = "vps", alternate = ["sl"]) val servers: List<ServersList.Server>?,
    @SerializedName("cty") val cityName: String?,
    @SerializedName("crty") val nation: String?,
    @SerializedName("abrv") val abbreviation: String?,
    @SerializedName("sp") val speedTestFilePaths: List<String>?,
    @SerializedName("isp") var isPremium: Boolean = false
) : Parcelable {
    /**
     * Reads the speed test paths into a fresh mutable list and turns the stored int back into
     * isPremium, where only 1 gives true.
     */
    @Suppress("unused")
    constructor(source: Parcel) : this(
        source.readInt(),
        source.createTypedArrayList(ServersList.Server.CREATOR),
        source.readString(),
        source.readString(),
        source.readString(),
        mutableListOf<String>().apply {
            source.readList(
                this,
                String::class.java.classLoader
            )
        },
        1 == source.readInt()

    )

    /**
     * Both sentinels are getters, so each read builds a new instance; test them with isEmpty,
     * isUnknown or equals, not identity.
     */
    companion object {
        // -10298 marks the empty entry, -10299 the unknown one
        val empty: CityWithOneServerVo
            get() = CityWithOneServerVo(
                -10298, null, null, null,
                null, null
            )
        val unknown: CityWithOneServerVo
            get() = CityWithOneServerVo(
                -10299, null, null, null,
                null, null
            )

        @JvmField
        val CREATOR: Parcelable.Creator<CityWithOneServerVo> =
            object : Parcelable.Creator<CityWithOneServerVo> {
                override fun createFromParcel(source: Parcel): CityWithOneServerVo =
                    CityWithOneServerVo(source)

                override fun newArray(size: Int): Array<CityWithOneServerVo?> =
                    arrayOfNulls(size)
            }
    }

    /**
     * Joins the city name and the first server's id: Oslo with server 7 gives Oslo-7, Oslo with no
     * servers gives Oslo-null, and a null city name gives unknown.
     */
    val cityAndServerLabel: String
        get() =
            cityName?.let { it + "-" + servers?.firstOrNull()?.serverId }
                ?: "unknown"

    val isEmpty: Boolean get() = cityId == -10298

    val isUnknown: Boolean get() = cityId == -10299

    /**
     * Names, abbreviation, speed test paths and every server after the first are ignored here.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as CityWithOneServerVo
        if (cityId != other.cityId) return false
        if (nation != other.nation) return false
        if (
            servers?.firstOrNull()?.serverId != other.servers?.firstOrNull()?.serverId
        ) {
            return false
        }
        if (isPremium != other.isPremium) return false
        return true
    }

    /**
     * Hashes a subset of the fields that equals compares, so equal entries always share a hash
     * even though the first server id is left out.
     */
    override fun hashCode(): Int {
        var result = cityId
        result = 31 * result + (nation?.hashCode() ?: 0)
        result = 31 * result + isPremium.hashCode()
        return result
    }

    override fun toString(): String {
        return "CityAndServersVo(cityId=" + cityId + ", serversList=" + servers + ", abbreviation=" + cityName +
            ", nation=" + nation + ", abbreviation=" + abbreviation + ", speedTestFilePath=" + speedTestFilePaths +
            ", isPremium=" + isPremium + ")"
    }

    override fun describeContents(): Int = 0

    /**
     * Field order must mirror the Parcel constructor, and isPremium is written as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(cityId)
        writeTypedList(servers)
        writeString(cityName)
        writeString(nation)
        writeString(abbreviation)
        writeList(speedTestFilePaths)
        writeInt((if (isPremium) 1 else 0))
    }
}
