/*
 * Two NV key exchanges on key 0xe1e0, chosen by mode: the no-argument constructor reads the key
 * through createPacket and hands a 12-byte value to listeners, and the payload constructor writes
 * the given bytes in a DataPacket. Each buildRequest queues its packet and stores it under
 * stageName for onResponse to mark. The write raises manager.responseTimeoutMs to 5000 when built
 * and sets it to 2000 when a reply is handled, so that timeout is state shared with the manager
 * and changed across calls.
 */
package app.mmi.command;

import lorvevel.listeners.AncLogHelper;

import app.mmi3.MmiManager;
import bytes.ByteUtil;
import device.DeviceRole2;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class NvKeyWriteCommand extends BaseStage {
    public final int mode;

    public int keyId;

    public Serializable value;

    public NvKeyWriteCommand(MmiManager manager) {
        super(manager);
        this.mode = 0;
        this.keyId = 0xe1e0;
        this.value = DeviceRole2.AGENT;
    }

    public NvKeyWriteCommand(MmiManager manager, byte[] payload) {
        super(manager);
        this.mode = 1;
        this.commandId = 0xa01;
        this.moduleId = 0x5b;
        this.keyId = 0xe1e0;
        this.value = payload;
        this.stopOnFail = true;
        this.retryLimit = 3;
    }

    @Override
    public void buildRequest() {
        Map map = this.pendingPackets;
        ConcurrentLinkedQueue queue = this.requestQueue;
        switch (this.mode) {
            case 0: {
                // The key id is cast to short before splitting into bytes; 0xe1e0 is above the
                // short range, so it is carried by its 16-bit pattern.
                CommandPacket packet = createPacket(ByteUtil.shortToBytes((short) this.keyId));
                queue.offer(packet);
                map.put(stageName, packet);
                break;
            }
            default: {
                DataPacket packet = new DataPacket(this.keyId, (byte[]) this.value);
                queue.offer(packet);
                map.put(stageName, packet);
                manager.responseTimeoutMs = 5000;
            }
        }
    }

    @Override
    public void onResponse(int cmdId, byte[] response, byte status, int moduleId) {
        Map map = this.pendingPackets;
        switch (this.mode) {
            case 0: {
                // Bytes 6 and 7 give the value length; only a length of exactly 12 with at least
                // 12 bytes after index 8 succeeds, e.g. a 20-byte reply just fits and bytes 8 to
                // 19 are passed on.
                short n = ByteUtil.bytesToShort(response[7], response[6]);
                AncLogHelper.logValue("resp length: ", n, logger, stageName);
                CommandPacket packet = (CommandPacket) map.get(stageName);
                if (n == 12 && response.length - 8 >= n) {
                    byte[] temp = new byte[n];
                    System.arraycopy(response, 8, temp, 0, temp.length);
                    this.done = true;
                    this.result = 0;
                    packet.status = PacketStatus.Success;
                    this.listenerManager.notifyBytes(temp);
                    break;
                }
                packet.status = PacketStatus.NotSend;
                break;
            }
            default: {
                logger.d(stageName, AncLogHelper.concat("RACE_NVKEY_WRITEFULLKEY resp status: ", status));
                CommandPacket packet = (CommandPacket) map.get(stageName);
                if (status == 0) {
                    packet.status = PacketStatus.Success;
                } else {
                    packet.status = PacketStatus.NotSend;
                }
                // Restores the timeout raised to 5000 in buildRequest, whatever the status.
                manager.responseTimeoutMs = 2000;
            }
        }
    }

}
