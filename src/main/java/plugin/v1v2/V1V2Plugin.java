package plugin.v1v2;

import android.util.Log;

import bytes.ByteUtil;
import gaia.plugin.GaiaPlugin;
import gaia.plugin.Packet;
import protocol.V1V2Packet;
import protocol.PacketStatus;
import transport.TransportLink;

/**
 *
 * The V1V2Plugin class is a generic implementation of Plugin to handle
 * message formatted as V1 and V2.
 */
public abstract class V1V2Plugin extends GaiaPlugin {


    /**
     * The value 10 is passed to GaiaPlugin unchanged for every subclass.
     */
    public V1V2Plugin(TransportLink link) {
        super(10, link);
    }

    @Override
    public final long getTimestamp() {
        // Fixed for all subclasses; the method is final, so they cannot change it.
        return 30000L;
    }

    @Override
    public final void onPacketReceived(Packet packet, Packet acknowledgement) {


        // Packets of any other type are only logged: no callback runs and no acknowledgement is
        // sent.
        if(!(packet instanceof V1V2Packet)){
            Log.w("V1V2Plugin", "[onReceiveGaiaPacket] Unexpected non v1v2 packet.");
            return;
        }

        V1V2Packet v1V2Packet = (V1V2Packet) packet;
        // A missing or non-V1V2 acknowledgement becomes null, so onPacketFailed and
        // onPacketSucceeded must accept a null sentPacket.
        V1V2Packet sourcePacket = (acknowledgement instanceof V1V2Packet) ? (V1V2Packet) acknowledgement : null;

        // A packet with a status is a reply and is never acknowledged. Any status other than
        // SUCCESS, not just errors, goes to onPacketFailed.
        if (v1V2Packet.hasStatus) {
            if (v1V2Packet.getStatus() == PacketStatus.SUCCESS) {
                onPacketSucceeded(v1V2Packet, sourcePacket);
            } else {
                onPacketFailed(v1V2Packet, sourcePacket);
            }
            return;
        }

		/* The packet has no status. */

        boolean notification = v1V2Packet.command == 16387;
        byte[] bytes = v1V2Packet.payload;

        // Only the command value tested above counts as a notification. A handler that returns
        // false gets a COMMAND_NOT_SUPPORTED reply.
        if (notification) {
            boolean isManaged = isNotificationManaged(v1V2Packet);
            if (!isManaged) {
				/*
				 * Notification has not been managed by the implementation.
				 * We need to send acknowledgement.
				 */
                V1V2Packet ack = new V1V2Packet(v1V2Packet, PacketStatus.COMMAND_NOT_SUPPORTED);
                Log.i("V1V2Plugin", "Notification not managed by implementation, manager sends COMMAND_NOT_SUPPORTED acknowledgement, received bytes= "
                        + ByteUtil.bytesToString(bytes));
                send(ack);
            }
			/* otherwise, the notification has been managed, and we do not
			 * need to do anything. */
        } else {
            // Every other packet without a status is answered with COMMAND_NOT_SUPPORTED, after
            // onPacketNotManaged has run.
            onPacketNotManaged();
            Log.i("V1V2Plugin", "Packet has not been managed by implementation, manager sends COMMAND_NOT_SUPPORTED acknowledgement, received bytes= "
                    + ByteUtil.bytesToString(bytes));
            V1V2Packet ack = new V1V2Packet(v1V2Packet, PacketStatus.COMMAND_NOT_SUPPORTED);
            send(ack);
        }
    }


    /**
     * Called when a notification has been received.
     *
     * @param packet packet received.
     * @return true if the packet has been managed, false otherwise.
     */
    public abstract boolean isNotificationManaged(V1V2Packet packet);

    /**
     * Called when a non success notification has been received or when a
     * non success packet has been received.
     *
     * @param receivedPacket the received packet.
     * @param sentPacket     the packet request associated, null if there is
     *                       no associated request.
     */
    public abstract void onPacketFailed(V1V2Packet receivedPacket, V1V2Packet sentPacket);

    /**
     * Called when a success notification has been received or when a
     * success packet has been received.
     *
     * @param receivedPacket the received packet.
     * @param sentPacket     the packet request associated, null if there is no
     *                       associated request.
     */
    public abstract void onPacketSucceeded(V1V2Packet receivedPacket, V1V2Packet sentPacket);

    /**
     * Called when a packet has not been managed.
     */
    public abstract void onPacketNotManaged();
}
