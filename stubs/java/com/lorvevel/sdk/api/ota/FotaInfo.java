// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the firmware versions a FOTA
// control reads from the device (requestDFUInfo).
package com.lorvevel.sdk.api.ota;

public class FotaInfo {
    public enum FlashSizeEnum {
        FLASH_2M,
        FLASH_4M
    }

    /** The left earbud's version, or the only device's version. */
    private final String fwVersion;
    /** The right earbud's version; null for a single device. */
    private final String rightFwVersion;
    private final FlashSizeEnum flashSize;
    private final boolean fileSystemValid;

    public FotaInfo(String fwVersion, String rightFwVersion) {
        this(fwVersion, rightFwVersion, null, false);
    }

    public FotaInfo(String fwVersion, String rightFwVersion, FlashSizeEnum flashSize, boolean fileSystemValid) {
        this.fwVersion = fwVersion;
        this.rightFwVersion = rightFwVersion;
        this.flashSize = flashSize;
        this.fileSystemValid = fileSystemValid;
    }

    public String getFwVersion() {
        return fwVersion;
    }
}
