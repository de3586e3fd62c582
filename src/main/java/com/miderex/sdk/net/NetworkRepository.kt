/*
 * Exposes network availability and the current network as LiveData, backed by private mutable
 * copies that only the NetworkMonitor built in init writes. The singleton is created lazily under
 * double-checked locking, so the monitor registers once per process, on the first getInstance
 * call.
 */
package com.miderex.sdk.net

import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.memory.data.DeviceInfo
import app.net.monitor.NetworkMonitor

/**
 * The device's network state for the SDK, fed by a [NetworkMonitor] registered on first use.
 * Until the monitor has posted, availability is read from the active network.
 */
class NetworkRepository private constructor() {
    private val availableData = MutableLiveData<Boolean>()
    private val networkData = MutableLiveData<Network>()

    val networkAvailable: LiveData<Boolean>
        get() = availableData

    /** The network the monitor prefers: a non-VPN one when there is one. */
    val network: LiveData<Network>
        get() = networkData

    init {
        NetworkMonitor(availableData, networkData).register(DeviceInfo.getInstance().context)
    }

    companion object {
        @Volatile
        private var instance: NetworkRepository? = null

        @JvmStatic
        fun getInstance(): NetworkRepository =
            instance ?: synchronized(this) { instance ?: NetworkRepository().also { instance = it } }

        /**
         * Uses the monitor's posted value once there is one. Before that the value is null, and
         * the result is whether the active network is connected, false when the manager or the
         * network is missing.
         */
        @Suppress("DEPRECATION")
        fun isNetworkAvailable(): Boolean = getInstance().networkAvailable.value
            ?: (DeviceInfo.getInstance().connectivityManager?.activeNetworkInfo?.isConnected == true)
    }
}
