package app.mmi4;

import device.DeviceRole2;
import java.util.Collection;
import lorvevel.listeners.AncLogHelper;
import mmi.MmiListener;
import mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import bytes.ByteUtil;

/**
 * Reads a block of ANC NV data at the fixed address 0xE1E0 and hands it to every listener.
 */
public final class MmiStageReadAncNvCommand extends MmiStageBase {
    public final int ancNvAddress;

    public MmiStageReadAncNvCommand(MmiManager manager) {
        super(manager);
        this.ancNvAddress = 0xE1E0;
        DeviceRole2 role = DeviceRole2.AGENT;
        stageName = "MmiStageReadAncNv1568";
    }

    @Override
    public final void buildRequest() {
        byte[] addressBytes = ByteUtil.shortToBytes((short) ancNvAddress);
        opcode = 2560;
        ackOpcode = 91;
        CommandPacket packet = new CommandPacket((byte) 0x5A, 2560, null);
        // The payload is the two address bytes followed by the two length bytes, both in
        // ByteUtil.shortToBytes order.
        byte[] lengthBytes = ByteUtil.shortToBytes((short) 1000);
        byte[] payload = new byte[4];
        payload[0] = addressBytes[0];
        payload[1] = addressBytes[1];
        payload[2] = lengthBytes[0];
        payload[3] = lengthBytes[1];
        packet.setPayload(payload);
        queue.offer(packet);
        responses.put(stageName, packet);
    }

    @Override
    public final void handleResponse(int responseOpcode, byte[] data, byte status, int extra) {
        // The response length sits in bytes 6 and 7, and the data starts at byte 8.
        short length = ByteUtil.bytesToShort(data[7], data[6]);
        AncLogHelper.logValue("resp length: ", length, logger, stageName);
        CommandPacket packet = (CommandPacket) responses.get(stageName);
        // Only a 12-byte result is accepted, so data needs at least 20 bytes. Any other length
        // marks NotSend and leaves success and result unchanged.
        if (length == 12) {
            byte[] nvData = new byte[length];
            System.arraycopy(data, 8, nvData, 0, length);
            success = true;
            result = 0;
            packet.status = PacketStatus.Success;

            // Null listeners are skipped. Each listener gets the same array.
            for (MmiListener listener : (Collection<MmiListener>) (Collection<?>) dispatcher.listeners.values()) {
                if (listener != null) {
                    listener.onBytesReceived(nvData);
                }
            }
        } else {
            packet.status = PacketStatus.NotSend;
        }

    }
}
