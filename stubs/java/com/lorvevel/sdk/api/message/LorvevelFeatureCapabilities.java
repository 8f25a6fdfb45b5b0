// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the feature capability bytes the device
// reports (its audio feature capability query).
package com.lorvevel.sdk.api.message;

public class LorvevelFeatureCapabilities {
    private final byte[] capabilities;

    public LorvevelFeatureCapabilities(byte[] capabilities) {
        this.capabilities = capabilities;
    }

    /** Bit 0 of the first capability byte; false when the device reported nothing. */
    public boolean isAncSyncModeSupport() {
        return capabilities != null && capabilities.length > 0 && (capabilities[0] & 0x01) != 0;
    }
}
