/* Stand-in for the activation SDK's device-id result (outside SDK). */
package com.heflash.feature.activation.publish.entity;

public final class DidEntity {
    public final String did;

    public DidEntity(String did) {
        this.did = did;
    }
}
