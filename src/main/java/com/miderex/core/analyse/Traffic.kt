/*
 * Carries six traffic counters through a Parcel as plain longs. writeToParcel and the Creator use
 * one fixed order: totals, then speeds, then peak speeds, with rx before tx each time. The Creator
 * passes its reads to the constructor by position, so a new or moved field must change both sides
 * alike, or values land in the wrong slots.
 */
package com.miderex.core.analyse

import android.os.Parcel
import android.os.Parcelable

/**
 * Totals and speeds of the tunnel's traffic as the local proxy reports them: rx is received
 * (download), tx sent (upload); totals in bytes, speeds in bytes per second.
 */
data class Traffic(
    var rxTotal: Long = 0L,
    var txTotal: Long = 0L,
    var rxSpeed: Long = 0L,
    var txSpeed: Long = 0L,
    var rxSpeedMax: Long = 0L,
    var txSpeedMax: Long = 0L
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(rxTotal)
        dest.writeLong(txTotal)
        dest.writeLong(rxSpeed)
        dest.writeLong(txSpeed)
        dest.writeLong(rxSpeedMax)
        dest.writeLong(txSpeedMax)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Traffic> {
            override fun createFromParcel(source: Parcel) = Traffic(
                source.readLong(), source.readLong(), source.readLong(),
                source.readLong(), source.readLong(), source.readLong()
            )

            override fun newArray(size: Int): Array<Traffic?> = arrayOfNulls(size)
        }
    }
}
