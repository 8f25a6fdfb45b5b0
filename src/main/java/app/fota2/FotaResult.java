/*
 * Enumerates FOTA outcomes and maps integers to them by declaration order.
 */
package app.fota2;

public enum FotaResult {
    SUCCESS,
    EXCEPTION,
    INTERRUPTED,
    ERROR_STATUS,
    RESPONSE_TIMEOUT,
    BATTERY_LOW,
    WRONG_PARTITION_ADDR,
    FOTA_BIN_FILE_NOT_FOUND,

    /* Cancelled */
    ABNORMALLY_DISCONNECTED,
    USER_CANCELLED,

    /* Cancelled by device */
    DEVICE_CANCELLED,
    DEVICE_CANCELLED_PARTNER_LOSS,
    DEVICE_CANCELLED_FOTA_FAIL,
    DEVICE_CANCELLED_FOTA_TIMEOUT,

    /* Reserved */
    RESERVED_0,
    RESERVED_1,
    RESERVED_2,
    RESERVED_3,
    RESERVED_4,
    RESERVED_5,
    RESERVED_6,

    CONNECTION_ERROR,
    RESERVED_7,
    RESERVED_8,
    RESERVED_9,
    ERROR_SHA256,
    PARTNER_NOT_FOUND,
    FILESYSTEM_SIZE_FAIL,
    ;

    /**
     * Filled lazily from values(), so fromInt does not build a fresh copy of the constant array on
     * every call.
     */
    private static FotaResult[] values = null;

    /**
     * Indexes by ordinal: fromInt(0) is SUCCESS, fromInt(8) is ABNORMALLY_DISCONNECTED and
     * fromInt(27) is FILESYSTEM_SIZE_FAIL. A negative value or one above 27 throws
     * ArrayIndexOutOfBoundsException. Inserting or reordering constants shifts every later
     * mapping.
     */
    public static FotaResult fromInt(int i) {
        if (FotaResult.values == null) FotaResult.values = values();
        return FotaResult.values[i];
    }
}
