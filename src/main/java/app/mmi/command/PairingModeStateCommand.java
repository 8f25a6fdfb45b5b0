/*
 * Asks for the pairing mode state with an empty 0x2c86 request and reports byte 10 of a matching
 * reply to listeners. isExpectedResp picks out its reply by bytes 7 to 9 being 2, 3, 0, and
 * onResponse then marks the packet stored under stageName.
 */
package app.mmi.command;

import lorvevel.listeners.AncLogHelper;
import app.mmi3.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class PairingModeStateCommand extends BaseStage {
    public PairingModeStateCommand(MmiManager manager) {
        super(manager);
        this.stageName = "MmiStageGetPairingModeState";
        this.commandId = 0x2c86;
        this.moduleId = 0x5b;
    }

    @Override
    public void buildRequest() {
        CommandPacket packet = new CommandPacket((byte) 0x5a, this.commandId, new byte[]{});
        requestQueue.offer(packet);
        pendingPackets.put(stageName, packet);
    }

    @Override
    public void onResponse(int cmdId, byte[] response, byte status, int moduleId) {
        AncLogHelper.logHexBytes("", response, new StringBuilder("resp packet: "), logger, stageName);
        CommandPacket packet = (CommandPacket) pendingPackets.get(stageName);
        // isExpectedResp only guarantees 10 bytes, so reading index 10 needs this longer check;
        // otherwise, or on non-zero status, the packet is marked NotSend.
        if (status == 0 && response.length > 10) {
            packet.status = PacketStatus.Success;
            done = true;
            listenerManager.notifyPairingModeState(response[10]);
            return;
        }
        packet.status = PacketStatus.NotSend;
    }

    @Override
    public boolean isExpectedResp(int cmdId, int moduleId, byte[] response) {
        // Other module or command ids, short replies, and any other values at bytes 7 to 9 are
        // rejected.
        if (moduleId == this.moduleId && cmdId == this.commandId) {
            if (response.length < 10) {
                return false;
            }
            if (response[7] != 2) {
                return false;
            }
            if (response[8] == 3 && response[9] == 0) {
                return true;
            }
        }
        return false;
    }
}
