// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): the state of a firmware update.
package com.lorvevel.sdk.api.utils;

/**
 * The failure states carry the code of the matching fota.FotaResult constant, since the FOTA
 * controls turn a FotaResult (or its int code) into a status through getEnum.
 */
public enum FotaStatus {
    EXCEPTION(1),
    FOTA_BIN_FILE_NOT_FOUND(7),
    USER_CANCELLED(9),
    FOTA_START_FAIL(30),
    STATUS_UNKNOWN(-1),
    STATUS_STARTED(-2),
    STATUS_SUCCEED(-3),
    STATUS_REBOOT(-4),
    STATUS_AUTO_REBOOT(-5),
    STATUS_READY_TO_UPDATE_FILESYSTEM(-6);

    private final int value;

    FotaStatus(int value) {
        this.value = value;
    }

    /** The status for a FotaResult code; a code with no status of its own gives STATUS_UNKNOWN. */
    public static FotaStatus getEnum(int value) {
        for (FotaStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return STATUS_UNKNOWN;
    }
}
