/*
 * An eagerly built process-wide singleton; its one answer reflects VpnRepository's connecting
 * state at each call.
 */
package com.client.sdk

import app.connection.servers.VpnRepository

/** Decides when the SDK's background work gives way to the connection. */
class SdkController private constructor() {

    /** Uploads wait while a connection is being set up, so they don't compete with it. */
    fun shouldDelayUpload(): Boolean = VpnRepository.getInstance().isConnecting()

    companion object {
        private val instance = SdkController()

        fun getInstance(): SdkController = instance
    }
}
