package qtil;

import transport.TransportBinding;

/**
 * Stand-in for the GAIA client library's configuration of the GAIA manager
 * (GaiaClient.gaiaManager.configuration): the transport binding of the device link, which App
 * hands to the Forge feature handlers.
 */
public final class QtilConfig {
    public final TransportBinding channel;

    public QtilConfig(TransportBinding channel) {
        this.channel = channel;
    }
}
