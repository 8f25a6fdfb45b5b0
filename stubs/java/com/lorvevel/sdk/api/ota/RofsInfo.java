// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the file-system (ROFS) versions a
// FOTA control reads from the device (requestROFSVersion).
package com.lorvevel.sdk.api.ota;

public class RofsInfo {
    /** The left earbud's version, or the only device's version. */
    private final String rofsVersion;
    /** The right earbud's version; null for a single device. */
    private final String rightRofsVersion;

    public RofsInfo(String rofsVersion, String rightRofsVersion) {
        this.rofsVersion = rofsVersion;
        this.rightRofsVersion = rightRofsVersion;
    }
}
