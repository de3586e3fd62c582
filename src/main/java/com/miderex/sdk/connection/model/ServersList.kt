/*
 * Describes a single server read from JSON through the Gson field names and passed across Android
 * parcels, grouped under the ServersList object. Its identity rests only on serverId, and the
 * Parcel constructor reads the four fields in the order writeToParcel writes them.
 */
package com.miderex.sdk.connection.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

object ServersList {
    class Server(
        @SerializedName("id") val serverId: Int,
        @SerializedName("conf") val config: String?,
        @SerializedName("204") val link: String?,
        @SerializedName("ss") val rating: String?,
    ) : Parcelable {
        @Suppress("unused")
        constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readString()
        )

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Server> = object : Parcelable.Creator<Server> {
                override fun createFromParcel(source: Parcel): Server =
                    Server(source)

                override fun newArray(size: Int): Array<Server?> =
                    arrayOfNulls(size)
            }
        }

        /**
         * This is a runtime flag only: it is not parceled, so a copy rebuilt from a parcel starts
         * at false, and equals ignores it.
         */
        var isUnavailable: Boolean = false

        /**
         * Two servers are equal whenever their ids match, whatever their config, link or rating,
         * and hashCode returns that same id to stay consistent.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Server
            if (serverId != other.serverId) return false
            return true
        }

        override fun hashCode(): Int {
            return serverId
        }

        override fun toString(): String {
            return "Server(serverId=" + serverId + ", config=" + config + ", link=" + link + ", rating=" + rating +
                ", unavailable=" + isUnavailable + ")"
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeInt(serverId)
            writeString(config)
            writeString(link)
            writeString(rating)
        }
    }
}
