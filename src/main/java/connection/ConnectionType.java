package connection;

/**
 * The link a host opens to the device: classic SPP (RFCOMM) or GATT over LE.
 */
public enum ConnectionType {
    SPP,
    GATT_LE,
}
