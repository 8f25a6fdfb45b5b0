/*
 * Sends a link status and device address with command 0x2c86 and reports a status transition to
 * listeners when the reply succeeds. buildRequest packs both into a fixed 10-byte payload, queues
 * it and stores it under stageName; isExpectedResp accepts only the reply whose bytes 7 to 9 match
 * the payload's first three bytes; onResponse marks the packet and calls the listeners.
 */
package app.mmi.command;

import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.ListenerManager;
import app.mmi3.MmiManager;
import app.mmi3.StageCallback;
import bytes.ByteUtil;
import packet2.CommandPacket;
import packet2.PacketStatus;

import java.util.Collection;
import java.util.Map;

public final class SetDeviceLinkCommand extends BaseStage {
    /**
     * Requested link status; onResponse compares it with 1 to choose the reported transition.
     */
    public int status;
    /**
     * Device address copied into the payload from index 4, so it may hold at most 6 bytes.
     */
    public byte[] address;

    public SetDeviceLinkCommand(int status, MmiManager manager, byte[] address) {
        super(manager);
        this.status = 0;
        this.address = null;
        this.stageName = "MmiStageSetDeviceLink";
        this.commandId = 0x2c86;
        this.moduleId = 0x5b;
        this.status = status;
        this.address = address;
    }

    @Override
    public void buildRequest() {
        int n;
        // Layout: 0x01, 0x02, 0x00, the status byte, then the address; a 6-byte address fills
        // indexes 4 to 9 exactly, a shorter one leaves trailing zeros, and a longer one runs past
        // the array and throws.
        byte[] linkStatus = new byte[10];
        linkStatus[0] = 0x01;
        linkStatus[1] = 0x02;
        linkStatus[2] = 0x00;
        linkStatus[3] = (byte) this.status;
        for (n = 0; n < this.address.length; ++n) {
            linkStatus[n + 4] = this.address[n];
        }
        CommandPacket packet = new CommandPacket((byte) 0x5a, this.commandId, linkStatus);
        requestQueue.offer(packet);
        pendingPackets.put(stageName, packet);
    }

    @Override
    public void onResponse(int cmdId, byte[] response, byte status, int moduleId) {
        Map map = this.pendingPackets;
        AncLogHelper.logHexBytes("", response, new StringBuilder("resp packet: "), this.logger, stageName);
        CommandPacket packet = (CommandPacket) map.get(stageName);
        // The status parameter is the reply's status and shadows the field; this.status below is
        // the requested value.
        if (status == 0) {
            byte oldStatus;
            byte newStatus;
            // A requested status of 1 reports 0 to 1; any other value reports 2 to 3.
            if (this.status == 1) {
                oldStatus = 0;
                newStatus = 1;
            } else {
                oldStatus = 2;
                newStatus = 3;
            }

            packet.status = PacketStatus.Success;
            this.done = true;
            ListenerManager listenerManager = this.listenerManager;
            byte[] address = this.address;
            String message = "notifyLinkDeviceStatus: oldStatus= " + ByteUtil.byteToHex(oldStatus) + ", newStatus= "
                    + ByteUtil.byteToHex(newStatus);
            listenerManager.logger.d("LorvevelMmiListenerMgr", message);
            // Listeners are called directly with the stored address; null entries are skipped.
            for (StageCallback callback : (Collection<StageCallback>) listenerManager.listeners.values()) {
                if (callback != null) {
                    callback.onPacketEvent(oldStatus, newStatus, address, null);
                }
            }
        } else {
            packet.status = PacketStatus.NotSend;
        }
    }

    @Override
    public boolean isExpectedResp(int cmdId, int moduleId, byte[] response) {
        if (moduleId == this.moduleId && cmdId == this.commandId) {
            if (response.length < 10) {
                return false;
            }
            // Bytes 7 to 9 must be 1, 2, 0, the same values that open the request payload.
            if (response[7] != 1) {
                return false;
            }
            if (response[8] == 2 && response[9] == 0) {
                return true;
            }
        }
        return false;
    }
}
