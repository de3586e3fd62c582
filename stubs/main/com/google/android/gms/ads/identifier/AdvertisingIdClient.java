/*
 * Plain stand-in for Google Play services' advertising-id client (ad services are not rebuilt):
 * this device has no advertising id, as when Play services are missing.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // Always throws, so no Info is returned; the real client returns one when Play services
        // are available.
        throw new IOException("Google Play services are not available");
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
