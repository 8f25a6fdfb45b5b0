/*
 * Renames the device over the relay path. The constructor checks the UTF-8 name against the
 * 30-byte limit and sets relay mode, with outer command 3329 and inner command 2561. buildRequest
 * builds the inner packet from two fixed lead bytes and the name, wraps it with wrapRelay, then
 * queues and records the wrapper. onResponse notifies the action result for the partner role and
 * sets the stored packet's status from the reply status.
 */
package app.mmi2;

import com.lorvevel.liblogger.LorvevelLogger;
import app.mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import device.DeviceRole2;
import packet.DataPacket;

import java.nio.charset.StandardCharsets;

public final class MmiStageSetDeviceNameRelay extends MmiCommand {
    public final byte[] nameBytes;

    public MmiStageSetDeviceNameRelay(MmiManager mmiMgr, String deviceName) throws Exception {
        super(mmiMgr);
        byte[] bytes = deviceName.getBytes(StandardCharsets.UTF_8);
        this.nameBytes = bytes;
        // Names over 30 UTF-8 bytes throw; a 30-byte name gives a 32-byte inner payload.
        if (!(nameBytes == null || nameBytes.length > 30)) {
            this.commandId = 3329;
            this.responseId = 93;
            this.relayCommandId = 2561;
            this.relayResponseId = 91;
            this.relay = true;
        } else {
            throw new Exception("invalid device name");
        }
    }

    @Override
    public final void buildRequest() {
        byte[] payload = new byte[this.nameBytes.length + 2];
        payload[0] = 3;
        payload[1] = -14;
        System.arraycopy(nameBytes, 0, payload, 2, nameBytes.length);
        // The inner packet uses relayCommandId; only the DataPacket that wrapRelay returns is
        // queued and stored in commandMap.
        CommandPacket commandPacket = new CommandPacket((byte) 90, relayCommandId, payload);
        DataPacket rpacket = wrapRelay(commandPacket);
        this.queue.add(rpacket);
        this.commandMap.put(this.name, rpacket);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte status, int responseId) {
        LorvevelLogger logger = this.logger;
        String tag = this.name;
        StringBuilder sb = new StringBuilder();
        String relayText;
        if (relay) {
            relayText = "Relay";
        } else {
            relayText = "";
        }

        sb.append(relayText).append(" resp status: ").append(status);
        logger.d(tag, sb.toString());
        DeviceRole2 target;
        // The constructor sets relay, so this takes the partner role id.
        if (relay) {
            target = DeviceRole2.PARTNER;
        } else {
            target = DeviceRole2.AGENT;
        }

        byte command = target.getId();
        listenerManager.notifyActionDone(command, status);
        CommandPacket command0 = (CommandPacket) commandMap.get(this.name);
        if (status == 0) {
            command0.status = PacketStatus.Success;
        } else {
            command0.status = PacketStatus.NotSend;
        }
    }
}
