package bluetooth;

/**
 * Stand-in for the GAIA client library's connection type, as held by TransportBinding.connection.
 * The plugins use it only as a BluetoothConnection.
 */
public interface Connection {
}
