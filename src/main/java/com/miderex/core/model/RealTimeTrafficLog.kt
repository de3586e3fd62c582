/*
 * Parcels four nullable ints and a string. Each Int? goes through writeValue, which writes a type
 * tag before the value so that null survives the trip. The Creator reads the ints back with
 * readValue in the same order and casts each one to Int?. The string goes last, with writeString
 * and readString.
 */
package com.miderex.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The per-session tag the client hands the VPN service at connect, which the service echoes back
 * with each realtime traffic report: attempt [code], [count], [duration], [status] (0 success,
 * 1 failure) and the session [tag].
 */
class RealTimeTrafficLog(
    var code: Int?,
    var count: Int?,
    var duration: Int?,
    var status: Int?,
    var tag: String?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(code)
        dest.writeValue(count)
        dest.writeValue(duration)
        dest.writeValue(status)
        dest.writeString(tag)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RealTimeTrafficLog> {
            override fun createFromParcel(source: Parcel): RealTimeTrafficLog {
                // Int::class.java is the primitive int class, whose class loader is null, so
                // readValue falls back to its default loader, which is enough for boxed integers.
                val loader = Int::class.java.classLoader
                return RealTimeTrafficLog(
                    source.readValue(loader) as Int?, source.readValue(loader) as Int?,
                    source.readValue(loader) as Int?, source.readValue(loader) as Int?, source.readString()
                )
            }

            override fun newArray(size: Int): Array<RealTimeTrafficLog?> = arrayOfNulls(size)
        }
    }
}
