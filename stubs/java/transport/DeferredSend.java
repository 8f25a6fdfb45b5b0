package transport;

import gaia.plugin.Packet;

/**
 * Stand-in for the GAIA client library's record of a send that GaiaPlugin.sendOrQueue holds back
 * (in SendQueues.deferred) instead of transmitting it.
 */
public final class DeferredSend {
    public final Packet packet;
    public final SendOptions options;

    public DeferredSend(Packet packet, SendOptions options) {
        this.packet = packet;
        this.options = options;
    }
}
