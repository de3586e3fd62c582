package com.miderex.sdk.db.entity

import app.connection.servers.db.converters.Converters
import app.net.endpoint.ApiUrls
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

@Entity(tableName = "Log") @TypeConverters(
    Converters::class
) data class LogEntity(
    @ColumnInfo(name = "t_qq_1") var type: String,
    @ColumnInfo(name = "t_qq_2") var block: String
) {

    object TYPE {
        const val TYPE_REALTIME_TRAFFIC = "realtimeTraffic"
        const val TYPE_CONN_OVERVIEW = "connOverview"
        const val TYPE_DISCONNECT = "disconnect"
        const val TYPE_SDK_INIT = "sdkInitCount"
        const val TYPE_API_CALL = "apiCall"
    }

    @PrimaryKey(autoGenerate = true) var id: Int = 0

    @ColumnInfo(name = "t_qq_3") var time: Long

    @Ignore
    val url: String?

    init {
        // The GMT calendar does not change the value: Date.time is in epoch milliseconds whatever
        // the zone, so time is just the current moment.
        val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        val currenTimeZone: Date = calendar.time
        time = currenTimeZone.time
        // Each known type maps to a path under the CDN base; for example, apiCall gives cdnUrl
        // followed by /api, and any other type leaves url null.
        when (type) {
            TYPE.TYPE_REALTIME_TRAFFIC -> url = ApiUrls.instance.cdnUrl + "/con2"
            TYPE.TYPE_CONN_OVERVIEW -> url = ApiUrls.instance.cdnUrl + "/conn"
            TYPE.TYPE_SDK_INIT -> url = ApiUrls.instance.cdnUrl + "/act"
            TYPE.TYPE_DISCONNECT -> url = ApiUrls.instance.cdnUrl + "/disc"
            TYPE.TYPE_API_CALL -> url = ApiUrls.instance.cdnUrl + "/api"
            else -> url = null
        }
    }
}
