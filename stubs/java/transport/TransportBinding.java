package transport;

import bluetooth.Connection;

/**
 * Stand-in for the GAIA client library's transport binding: the current connection of a link and
 * the GAIA protocol version that frames are written with (GaiaPlugin.transmit reads both).
 * connection is null while nothing is connected.
 */
public class TransportBinding implements TransportLink {
    public volatile Connection connection;
    public volatile long version;

    public TransportBinding(long version) {
        this.version = version;
    }
}
