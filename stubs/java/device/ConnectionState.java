package device;

/**
 * Stand-in for the GAIA client library's state of a connection (BluetoothConnection.state).
 */
public enum ConnectionState {
    DISCONNECTED,
    CONNECTED
}
