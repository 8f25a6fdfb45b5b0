package ble.device;

/**
 * A bud's OTA link (written for the build: ble.connection.BleConnection implements it, and
 * UpdateFirmware2Activity keeps one per bud, but the first commit holds no file of it).
 */
public interface BleDevice {
    /** The OTA session over this link, made on first use. */
    DeviceSession getDevice();
}
