/*
 * Relayed variant of the firmware-info and name-write exchanges, chosen by mode. The role
 * constructor gives mode 0, which sends a 0x1c09 request with a one-byte-length payload wrapped by
 * toDataPacket; the name constructor gives mode 1, which sends an unwrapped packet under commandId
 * 0xa01 with two header bytes and the name. buildRequest queues the packet and records it in
 * pendingPackets under stageName, and onResponse fetches it from there to mark Success or NotSend
 * before notifying listenerManager.
 */
package app.mmi.command;

import lorvevel.listeners.AncLogHelper;
import app.mmi3.MmiManager;
import bytes.ByteUtil;
import device.DeviceRole2;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class FwInfoRelayCommand extends BaseStage {
    public final int mode;
    public final byte[] deviceNameBytes;
    public final Object deviceName;

    /**
     * Mode 0: commandId 0xd01 and sendCommandId 0x1c09 with relay true; the role is kept for the
     * notification in onResponse and the payload byte is 0xFF.
     */
    public FwInfoRelayCommand(MmiManager manager, DeviceRole2 role) {
        super(manager);
        this.mode = 0;
        byte[] bytes = {-1};

        // FW Info
        this.stageName = "00_GetFwInfoRelay";
        this.commandId = 0xd01;
        this.moduleId = 0x5d;
        this.sendCommandId = 0x1c09;
        this.expectedModuleId = 0x5d;
        this.relay = true;
        this.deviceName = role;
        this.deviceNameBytes = bytes;
    }

    /**
     * Mode 1: the name is UTF-8 encoded and an encoding over 30 bytes throws; relay is not set
     * here, so onResponse reports under whichever role the inherited relay value selects.
     */
    public FwInfoRelayCommand(MmiManager manager, String deviceName) throws Exception {
        super(manager);
        this.mode = 1;
        this.deviceName = deviceName;
        this.deviceNameBytes = deviceName.getBytes(StandardCharsets.UTF_8);
        if (this.deviceNameBytes == null || this.deviceNameBytes.length > 30) {
            throw new Exception("invalid device name");
        }

        // Initialize other fields
        this.commandId = 0xa01;
        this.moduleId = 0x5b;
    }

    @Override
    public void buildRequest() {
        // Local aliases of the shared queue and pending map; both branches write through them.
        Map map = this.pendingPackets;
        ConcurrentLinkedQueue queue = this.requestQueue;

        switch (this.mode) {
            case 0: { // FW Info
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // One-byte length prefix then the byte itself, giving {0x01, 0xFF} for the role
                // constructor.
                baos.write(deviceNameBytes.length);
                try {
                    baos.write(deviceNameBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] requestPayload = baos.toByteArray(); // 包含长度+数据
                CommandPacket packet = new CommandPacket((byte)0x5a, 0x1c09, null);
                packet.setPayload(requestPayload);
                // Unlike the name branch, the request is wrapped by toDataPacket and the wrapper
                // is what gets queued and stored.
                DataPacket dataPacket = toDataPacket(packet);
                queue.offer(dataPacket);
                map.put(this.stageName, dataPacket);
                break;
            }

            default: {
                // Two header bytes then the name, so a 30-byte name, the largest the constructor
                // allows, gives a 32-byte payload.
                byte[] bs1 =  new byte[2 + deviceNameBytes.length];
                bs1[0] = (byte)0x03;
                bs1[1] = (byte)0xf2;

                System.arraycopy(deviceNameBytes, 0, bs1, 2, deviceNameBytes.length);
                // Sent under the commandId 0xa01 from the name constructor.
                CommandPacket packet1 = new CommandPacket((byte) 0x5a, this.commandId, bs1);
                queue.offer(packet1);
                map.put(this.stageName, packet1);
                break;
            }
        }
    }

    @Override
    public void onResponse(int cmdId, byte[] response, byte status, int moduleId) {
        Map map = this.pendingPackets;
        switch (this.mode) {
            case 0: {
                String fwVersion;
                String commitId;
                AncLogHelper.logValue("resp status: ", status, logger, stageName);
                CommandPacket packet = (CommandPacket) map.get(stageName);
                // Status 0 and at least 10 bytes are required; byte 9 gives the data length and
                // index 10 its start.
                if (status != 0) {
                    packet.status = PacketStatus.NotSend;
                    break;
                }
                if (response.length < 10) {
                    packet.status = PacketStatus.NotSend;
                    break;
                }
                int payload = response[7];
                int deviceName = response[9];
                // Lengths 21 to 48 are refused because the long layout reads up to offset 48;
                // lengths past the reply, and bytes above 127 that read as negative, are refused
                // too.
                if (deviceName < 0 || deviceName > response.length - 10 || (deviceName > 20 && deviceName < 49)) {
                    packet.status = PacketStatus.NotSend;
                    break;
                }
                byte[] deviceNameBytes = new byte[deviceName];
                System.arraycopy(response, 10, deviceNameBytes, 0, deviceNameBytes.length);

                // 49 or more bytes: version text at offsets 9 to 28 and commit text at 29 to 48,
                // each decoded from hex back to ASCII; 20 or fewer: the whole block is the commit
                // id and the version is empty.
                if (deviceName > 20) {
                    byte[] tempVer = new byte[6];
                    System.arraycopy(deviceNameBytes, 0, tempVer, 0, tempVer.length);

                    byte[] tempCommit = new byte[3];
                    System.arraycopy(deviceNameBytes, 6, tempCommit, 0, tempCommit.length);

                    byte[] verPart = new byte[20];
                    System.arraycopy(deviceNameBytes, 9, verPart, 0, verPart.length);

                    byte[] commitPart = new byte[20];
                    System.arraycopy(deviceNameBytes, 29, commitPart, 0, commitPart.length);

                    fwVersion = ByteUtil.hexToAscii(ByteUtil.toHexString("", verPart).replace(" ",""));
                    commitId = ByteUtil.hexToAscii(ByteUtil.toHexString("", commitPart).replace(" ",""));
                } else {
                    fwVersion = "";
                    commitId = ByteUtil.hexToAscii(ByteUtil.toHexString("", deviceNameBytes).replace(" ", ""));
                }

                this.listenerManager.notifyPropertyChanged((DeviceRole2) this.deviceName, fwVersion, commitId);
                break;
            }

            default: {
                // Result goes to listeners as PARTNER when relay is set, AGENT otherwise, then the
                // stored packet is marked Success on status 0 or NotSend.
                logger.d(stageName, AncLogHelper.appendStringsAndInt(new StringBuilder(), relay ? "Relay" : "", " resp status: ", status));
                this.listenerManager.notifyActionDone((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), status);
                CommandPacket packet = (CommandPacket) map.get(stageName);
                if (status == 0) {
                    packet.status = PacketStatus.Success;
                    break;
                }
                packet.status = PacketStatus.NotSend;
            }
        }
    }

}
