package app.mmi2;

import app.mmi.MmiManager;
import bytes.ByteUtil;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Written from the calls of app.mmi.MmiManager. (mgr, variant) reads the agent's firmware info
 * (0x1C09, notified as version and build id, as app.mmi.command.FwInfoCommand does for the AB1562
 * manager); (mgr, key, data) writes NV key key (0x0A01: the key, low first, then the data).
 * NvKeyPartnerWriteTask does the same on the partner.
 */
public class NvKeyWriteTask extends MmiCommand {
    public final boolean fwInfo;
    public final int key;
    public final byte[] data;
    public final int requestId;

    public NvKeyWriteTask(MmiManager manager, int variant) {
        this(manager, true, 0, null, false);
    }

    public NvKeyWriteTask(MmiManager manager, int key, byte[] data) {
        this(manager, false, key, data, false);
    }

    NvKeyWriteTask(MmiManager manager, boolean fwInfo, int key, byte[] data, boolean relay) {
        super(manager);
        this.fwInfo = fwInfo;
        this.key = key;
        this.data = data;
        this.requestId = fwInfo ? 0x1C09 : 0x0A01;
        if (fwInfo) {
            name = relay ? "00_GetFwInfoRelay" : "00_GetFwInfo";
        }
        this.relay = relay;
        if (relay) {
            commandId = 3329;
            responseId = 93;
            relayCommandId = requestId;
            relayResponseId = fwInfo ? 93 : 91;
        } else {
            commandId = requestId;
            responseId = fwInfo ? 93 : 91;
        }
    }

    public final DeviceRole2 role() {
        return relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT;
    }

    @Override
    public final void buildRequest() {
        byte[] payload;
        if (fwInfo) {
            payload = new byte[]{1, -1};
        } else {
            payload = new byte[2 + data.length];
            byte[] id = ByteUtil.shortToBytes((short) key);
            payload[0] = id[0];
            payload[1] = id[1];
            System.arraycopy(data, 0, payload, 2, data.length);
        }
        CommandPacket packet = new CommandPacket((byte) 90, requestId, payload);
        CommandPacket sent = relay ? wrapRelay(packet) : packet;
        queue.offer(sent);
        commandMap.put(name, sent);
    }

    @Override
    public final void onResponse(int id, byte[] response, byte status, int type) {
        AncLogHelper.logValue(name + " resp status: ", status, logger, name);
        CommandPacket packet = commandMap.get(name);
        if (status != 0) {
            packet.status = PacketStatus.NotSend;
            return;
        }
        if (fwInfo) {
            // count (7), role (8), length (9), then the text: a version of 20 bytes and a build id
            // of 20 bytes after 9 bytes of header when longer than 20, else the build id alone
            int length = response.length < 10 ? -1 : response[9];
            if (length < 0 || length > response.length - 10) {
                packet.status = PacketStatus.NotSend;
                resultCode = -1;
                return;
            }
            String fwVersion = "";
            String commitId;
            if (length >= 49) {
                fwVersion = ByteUtil.bytesToString(java.util.Arrays.copyOfRange(response, 19, 39)).trim();
                commitId = ByteUtil.bytesToString(java.util.Arrays.copyOfRange(response, 39, 59)).trim();
            } else {
                commitId = ByteUtil.bytesToString(java.util.Arrays.copyOfRange(response, 10, 10 + length));
            }
            listenerManager.notifyPropertyChanged(role(), fwVersion, commitId);
        }
        packet.status = PacketStatus.Success;
        finished = true;
        resultCode = 0;
    }
}
