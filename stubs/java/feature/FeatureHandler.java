package feature;

import gaia.plugin.GaiaPlugin;
import gaia.plugin.Packet;
import model.ButtonAction;
import packets.AckPacket;
import packets.CommandPacket;
import packets.DataPacket;
import packets.PacketSource;
import packets.ReceivedPacket;
import transport.TransportBinding;

/**
 * Stand-in for the GAIA client library's plugin of one GAIA v3 feature of a vendor, as the feature
 * handler groups (FeatureHandlerGroup) hold them: the GAIA manager hands it the frames of its vendor
 * and feature (onData), and it tells the subclass of each by kind: a notification or a response
 * with data (onDataReceived), a response without data (onAckReceived), an error
 * (onCommandReceived); a sent packet that got no answer goes to onRequestResult.
 */
public abstract class FeatureHandler extends GaiaPlugin {
    public final int feature;

    public FeatureHandler(int vendor, int feature, TransportBinding link) {
        super(vendor, link);
        this.feature = feature;
    }

    /** A frame (vendor, command word, payload) of this handler's vendor and feature. */
    public final void onData(byte[] content) {
        switch (ReceivedPacket.typeOf(content)) {
            case 1:
                onReceivePacket(new DataPacket(content));
                break;
            case 2:
                onReceivePacket(content.length > 4 ? new DataPacket(content) : new AckPacket(content));
                break;
            case 3:
                onReceivePacket(new CommandPacket(content));
                break;
            default:
                break;
        }
    }

    @Override
    public final void onPacketReceived(Packet packet, Packet linkedPacket) {
        final PacketSource source = linkedPacket instanceof PacketSource ? (PacketSource) linkedPacket : null;
        if (packet instanceof DataPacket)
            onDataReceived((DataPacket) packet, source);
        else if (packet instanceof AckPacket)
            onAckReceived((AckPacket) packet);
        else if (packet instanceof CommandPacket)
            onCommandReceived((CommandPacket) packet, source);
    }

    @Override
    public final void onSendResult(Packet packet, ButtonAction action) {
        onRequestResult(packet, action);
    }

    @Override
    public long getTimestamp() {
        return 30000L;
    }

    public abstract void onCommandReceived(CommandPacket command, PacketSource source);

    public abstract void onRequestResult(Packet packet, ButtonAction buttonAction);

    public abstract void onAckReceived(AckPacket ack);

    public abstract void onDataReceived(DataPacket data, PacketSource source);
}
