/*
 * Two exchanges chosen by mode: the no-argument constructor reads the link history list with
 * command 0x2c86, and the level constructor sends a level and gain with command 0xe06.
 * buildRequest queues the packet and stores it under stageName, and onResponse fetches it to set
 * Success or NotSend. isExpectedResp filters mode 0 replies by bytes 7 to 9, which tells them
 * apart from other stages that share command 0x2c86 on module 0x5b.
 */
package app.mmi.command;

import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.ListenerManager;
import app.mmi3.MmiManager;
import app.mmi3.StageCallback;
import bytes.ByteUtil;
import packet2.CommandPacket;
import packet2.PacketStatus;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LinkHistoryCommand extends BaseStage {
    public final int mode;
    /**
     * Last byte of the mode 1 payload: 1 in mode 1, and 2 in mode 0, where it is not sent.
     */
    public final byte gain;
    public short level;

    public LinkHistoryCommand(MmiManager manager) {
        super(manager);
        this.mode = 0;
        this.level = 1;
        this.gain = 2;
        this.stageName = "MmiStageGetLinkHistory";
        this.commandId = 0x2c86;
        this.moduleId = 0x5b;
    }

    /**
     * Mode 1; the level passed in replaces the 0 assigned just before.
     */
    public LinkHistoryCommand(MmiManager manager, short level) {
        super(manager);
        this.mode = 1;
        this.level = 0;
        this.gain = 1;
        this.level = level;
        this.commandId = 0xe06;
        this.moduleId = 0x5b;
    }

    @Override
    public void buildRequest() {
        byte[] payload;
        Map map = this.pendingPackets;
        ConcurrentLinkedQueue queue = this.requestQueue;
        switch (this.mode) {
            case 0: {
                CommandPacket packet = new CommandPacket((byte) 0x5a, this.commandId, new byte[]{});
                queue.offer(packet);
                map.put(this.stageName, packet);
                break;
            }
            default: {
                // Payload is 0x00, 0x0f, the two level bytes from shortToBytes, then gain; the
                // reply is matched on the same first two bytes at offsets 6 and 7.
                byte[] levelBytes = ByteUtil.shortToBytes(this.level);
                payload = new byte[]{0x00, 0x0f, levelBytes[0], levelBytes[1], gain};
                CommandPacket packet = new CommandPacket((byte) 0x5a, this.commandId, payload);
                queue.offer(packet);
                map.put(this.stageName, packet);
            }
        }
    }

    @Override
    public void onResponse(int cmdId, byte[] response, byte status, int moduleId) {
        Map map = this.pendingPackets;
        switch (this.mode) {
            case 0: {
                AncLogHelper.logHexBytes("", response, new StringBuilder("resp packet: "), this.logger, stageName);
                CommandPacket packet = (CommandPacket) map.get(stageName);
                // Byte 10 is the entry count and each entry is 37 bytes from index 11, so the
                // count may be at most (length - 11) / 37; e.g. an 85-byte reply allows 2 entries,
                // at 11 to 47 and 48 to 84. A count byte above 127 reads as negative, passes, and
                // gives an empty list.
                if (status == 0 && response.length > 10 && response[10] <= (response.length - 11) / 37) {
                    byte itemCount = response[10];
                    LinkedList historyItems = new LinkedList();
                    int i = 0;
                    int curIdx = 11;

                    // each history entry is 37 bytes long
                    while (i < itemCount) {
                        int nextIdx = curIdx + 37;
                        historyItems.add(Arrays.copyOfRange(response, curIdx, nextIdx));
                        ++i;
                        curIdx = nextIdx;
                    }
                    packet.status = PacketStatus.Success;
                    this.done = true;
                    ListenerManager listenerManager = this.listenerManager;
                    String message = "notifyLinkHistory: count= " + itemCount;
                    listenerManager.logger.d("LorvevelMmiListenerMgr", message);
                    // Listeners are called directly from the ListenerManager's map; null entries
                    // are skipped.
                    for (StageCallback callback : (Collection<StageCallback>) listenerManager.listeners.values()) {
                        if (callback != null) {
                            callback.onListUpdate(itemCount, historyItems);
                        }
                    }
                    break;
                }
                // Reached on non-zero status, a reply of 10 bytes or fewer, or a count too large
                // for the bytes present.
                packet.status = PacketStatus.NotSend;
                break;
            }
            default: {
                AncLogHelper.logHexBytes("", response, new StringBuilder("MmiStageSetAncPassThruGain resp packet: "), this.logger, stageName);
                CommandPacket packet = (CommandPacket) this.pendingPackets.get(this.stageName);
                // Accepted only for this command with at least 10 bytes and 0x00, 0x0f (15) at
                // offsets 6 and 7; the value built from bytes 8 and 9 is reported before status
                // decides Success or NotSend.
                if (cmdId == this.commandId && response.length >= 10 && response[6] == 0 && response[7] == 15) {
                    short gainValue = ByteUtil.bytesToShort(response[9], response[8]);
                    this.listenerManager.notifyShortTrigger(gainValue);
                    if (status == 0) {
                        packet.status = PacketStatus.Success;
                        break;
                    }
                    packet.status = PacketStatus.NotSend;
                    break;
                }
                // Any other reply fails the stage with result -1.
                this.done = false;
                this.result = -1;
                packet.status = PacketStatus.NotSend;
            }
        }
    }

    @Override
    public boolean isExpectedResp(int cmdId, int moduleId, byte[] response) {
        switch (this.mode) {
            case 0: {
                // Mode 0 accepts only this module and command with bytes 7 to 9 equal to 2, 1, 0;
                // PairingModeStateCommand expects 2, 3, 0 and SetDeviceLinkCommand 1, 2, 0 for the
                // same command.
                return moduleId != this.moduleId || cmdId != this.commandId || response.length < 10 || response[7] != 2 || response[8] != 1 || response[9] != 0 ? false : true;
            }
        }
        // Mode 1 keeps the inherited check.
        return super.isExpectedResp(cmdId, moduleId, response);
    }
}
