/*
 * Builds one of four request/response exchanges, picked by the variant value that each constructor
 * fixes. Variant 3 sends a role byte made from a boolean, and variant 1 relays a three-byte
 * request that carries a role byte. Variant 2 relays a query whose reply byte goes to
 * notifyPairStatus, and variant 0 reads a reply that sets the static BaseStage.audioChannelFlag.
 * buildRequest puts one packet on requestQueue and records the same packet in pendingPackets under
 * stageName. onResponse later looks that packet up by stageName to set its status and reset
 * retryCount. Results are reported through listenerManager.
 */
package app.mmi.command;

import app.mmi3.MmiManager;
import bytes.ByteUtil;
import lorvevel.listeners.AncLogHelper;
import app.mmi3.StageCallback;
import device.DeviceRole2;
import packet2.CommandPacket;
import packet2.PacketStatus;
import packet.DataPacket;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class MmiStageMiscRequest extends BaseStage {
    /**
     * Role byte sent in the variant 1 and 3 payloads and reported back by variants 2 and 3. The
     * boolean constructor stores 1 or 0; the int constructor stores a DeviceRole2 id.
     */
    public byte agentRole;
    /**
     * Chooses the branch in both buildRequest and onResponse; any value other than 0, 1 or 2 takes
     * the default branches.
     */
    public final int variant;

    @Override
    public void buildRequest() {
        DataPacket dataPacket;
        CommandPacket cmdPacket;
        Map curStagePackets;
        ConcurrentLinkedQueue queue;
        byte[] ir;
        switch (variant) {
            // Variant 3 sends an unwrapped packet under commandId with only the role byte, e.g.
            // payload {1} when constructed with true.
            default:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                ir = new byte[]{agentRole};
                cmdPacket = new CommandPacket((byte) 90, commandId, ir);
                queue.offer(cmdPacket);
                // Stored under stageName so that onResponse can find this exact packet and set its
                // status.
                curStagePackets.put(stageName, cmdPacket);
                return;
            case 2:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                ir = new byte[]{0};
                // A single zero byte goes under sendCommandId, and toDataPacket wraps it; the
                // wrapped packet is what gets queued and stored.
                dataPacket = toDataPacket(new CommandPacket((byte) 90, sendCommandId, ir));
                queue.offer(dataPacket);
                curStagePackets.put(stageName, dataPacket);
                return;
            case 1:
                curStagePackets = pendingPackets;
                queue = requestQueue;
                // Two fixed bytes followed by the role byte, so this payload is always three
                // bytes.
                ir = new byte[]{(byte) 234, (byte) 242, agentRole};
                dataPacket = toDataPacket(new CommandPacket((byte) 90, sendCommandId, ir));
                queue.offer(dataPacket);
                curStagePackets.put(stageName, dataPacket);
                return;
            case 0:
                // Built through createPacket instead of the CommandPacket constructor, then queued
                // and stored like the other branches.
                cmdPacket = createPacket(new byte[]{(byte) 181, (byte) 242});
                requestQueue.offer(cmdPacket);
                pendingPackets.put(stageName, cmdPacket);
                return;
        }
    }

    @Override
    public void onResponse(int groupKey, byte[] data, byte status, int result) {
        switch (variant) {
            case 1:
                // Marks the packet Success and the stage done whatever the status is. The status
                // only reaches listeners, tagged with the partner id when relay is set and the
                // agent id otherwise.
                logger.d(stageName, AncLogHelper.appendStringsAndInt(new StringBuilder("MmiStageSetVaIndex "), relay ? "Relay" : "", " resp status: ", status));
                CommandPacket commandPacket = (CommandPacket) pendingPackets.get(stageName);

                listenerManager.notifyResult(relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), status);
                commandPacket.status = PacketStatus.Success;
                done = true;
                retryCount = 0;
                return;
            case 2:

                AncLogHelper.logValue("resp status: ", status, logger, stageName);
                CommandPacket curPkt2 = (CommandPacket) pendingPackets.get(stageName);

                // If no packet is registered under stageName, nothing changes.
                if (curPkt2 != null) {
                    // A nonzero status leaves done false and marks the packet NotSend.
                    if (status != 0) {
                        curPkt2.status = PacketStatus.NotSend;
                        return;
                    }
                    // The reported byte sits at offset 8, so a successful reply must be at least 9
                    // bytes long.
                    byte thisStatus = data[8];
                    logger.d(stageName, String.format(Locale.US, "agentOrClient: %d, batteryStatus: %d", agentRole, thisStatus));
                    done = true;
                    retryCount = 0;
                    curPkt2.status = PacketStatus.Success;
                    listenerManager.notifyPairStatus(agentRole, thisStatus);
                    return;
                }
                return;
            case 0:
                logger.d(stageName, AncLogHelper.concat("resp status: ", status));
                CommandPacket curChannelPkt = (CommandPacket) pendingPackets.get(stageName);
                // A reply shorter than 13 bytes still marks the packet Success, but it leaves
                // audioChannelFlag at its earlier value and notifies no callback.
                if (data.length >= 13) {
                    // channel value 2 in byte 9 sets the shared flag
                    if (data[9] == 2) {
                        BaseStage.audioChannelFlag = true;
                    } else {
                        BaseStage.audioChannelFlag = false;
                    }
                    // The flag is static on BaseStage, so every stage sees the value handed to
                    // the control as the agent's side.
                    boolean channelFlag = BaseStage.audioChannelFlag;
                    // Each registered StageCallback gets the flag; e.g. byte 9 equal to 2 sends
                    // true to every one of them.
                    for (StageCallback callback : (Collection<StageCallback>) listenerManager.listeners.values()) {
                        callback.onAgentFlag(channelFlag);
                    }
                    curChannelPkt.status = PacketStatus.Success;
                    retryCount = 0;
                } else {
                    curChannelPkt.status = PacketStatus.Success;
                    retryCount = 0;
                }
                return;
            default:
                logger.d(stageName, "MmiStage_IR_SetOnOff resp packet: " + ByteUtil.toHexString("", data));
                // Replies for any other groupKey are only logged.
                if (groupKey == commandId) {
                    CommandPacket curPkt3 = (CommandPacket) pendingPackets.get(stageName);

                    // On status 0 listeners get agentRole; otherwise they get -1 and the packet is
                    // marked NotSend.
                    if (status == 0) {
                        listenerManager.notifyIrOnOff(agentRole);
                        curPkt3.status = PacketStatus.Success;
                        return;
                    }
                    listenerManager.notifyIrOnOff((byte) -1);
                    curPkt3.status = PacketStatus.NotSend;
                    return;
                }
                return;
        }
    }

    /**
     * Variant 3 stage: true becomes role byte 1 and false becomes 0, and skipSend is set.
     */
    public MmiStageMiscRequest(MmiManager app, boolean flag) {
        super(app);
        this.variant = 3;
        stageName = "MmiStage_IR_SetOnOff";
        this.agentRole = flag ? (byte) 1 : (byte) 0;
        commandId = 11280;
        moduleId = 91;
        skipSend = true;
    }

    /**
     * Variant 1 stage: outer command 3329 for module 93 carries inner command 2561 expected back
     * from module 91. relay makes onResponse report the partner id.
     */
    public MmiStageMiscRequest(MmiManager app, byte b) {
        super(app);
        this.variant = 1;
        this.agentRole = (byte) 0;
        commandId = 3329;
        moduleId = 93;
        this.agentRole = b;
        sendCommandId = 2561;
        expectedModuleId = 91;
        relay = true;
    }

    /**
     * Only 2 gets the relayed setup; every other value, 0 included, gets the audio-channel setup.
     * buildRequest and onResponse still branch on the stored value.
     */
    public MmiStageMiscRequest(MmiManager app, int i) {
        super(app);
        this.variant = i;
        switch (i) {
            case 2:
                stageName = "GetBatteryRelay";
                agentRole = DeviceRole2.PARTNER.getId();
                commandId = 3329;
                moduleId = 93;
                sendCommandId = 3286;
                expectedModuleId = 93;
                relay = true;
                return;
            default:
                agentRole = DeviceRole2.AGENT.getId();
                stageName = "00_GetAudioChannel";
                agentRole = DeviceRole2.AGENT.getId();
                commandId = 2560;
                moduleId = 91;
                return;
        }
    }
}
