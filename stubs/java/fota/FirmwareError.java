package fota;

/**
 * Stand-in for the GAIA client library's firmware update errors.
 */
public enum FirmwareError {
    FILE_ERROR,
    DEVICE_ERROR
}
