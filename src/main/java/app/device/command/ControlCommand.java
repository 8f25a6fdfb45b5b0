/*
 * ControlCommand builds one request per instance from its mode: a two-byte query, a start request
 * listing partition types, a detach-reset request, or a ModePacket query. Each non-relayed request
 * can also be wrapped for relay. The constructor sets tag and race ids, execute creates the
 * packet, and enqueue decides whether it is queued only or also stored in cmdMap under tag.
 * parseResponse handles mode 0 by storing audio channel details on fotaManager. It handles mode 3
 * by finding the first reported version whose major is 5. Every other mode goes to the base class.
 */
package app.device.command;

import command.base.BaseCommand;
import app.fota.data.FirmwareVersion;
import app.fota2.FotaResult;
import lorvevel.listeners.AncLogHelper;
import fota.manager.FotaManager;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import packet.DataPacket;
import packet.ModePacket;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class ControlCommand extends BaseCommand {
    /**
     * Fixed at construction; execute, parseResponse and enqueue all branch on it.
     */
    public final int mode;

    public ControlCommand(FotaManager fotaManager, int mode) {
        super(fotaManager);
        this.mode = mode;
        // Mode 0 and any mode above 5 reach the final branch, which sets up the audio channel
        // query.
        if (mode == 1) {
            this.tag = "01_StartTranscation";
            this.raceId = 0x1C0A;
            this.raceType = 0x5D;
        } else if (mode == 2) {
            this.tag = "05_DetachReset";
            this.raceId = 0x1C05;
        } else if (mode == 3) {
            this.tag = "00_GetAvaDst";
            this.raceId = 0x0D00;
            // Only mode 3 sets a timeout.
            this.timeout = 3000;
        } else if (mode == 4) {
            this.tag = "01_StartTranscationRelay";
            this.raceId = 0x0D01;
            this.raceType = 0x5D;
            this.relayRaceId = 0x1C0A;
            this.relayRaceType = 0x5D;
            this.isRelay = true;
        } else if (mode == 5) {
            this.tag = "05_DetachResetRelay";
            this.raceId = 0x0D01;
            this.raceType = 0x5B;
            this.relayRaceId = 0x1C05;
            this.relayRaceType = 0x5B;
            // Mode 5 leaves isRelay false, even though its race ids use the relay layout.
            this.isRelay = false;
        } else {
            this.tag = "00_GetAudioChannel";
            this.raceId = 0x0A00;
            this.raceType = 0x5B;
        }
    }

    @Override
    public final void execute() {
        switch (mode) {
            case 0:
                byte[] header = {(byte) 0xB5, (byte) 0xF2};
                // The two header bytes are turned into a packet by createPacket, which is not
                // shown here.
                CommandPacket packet = createPacket(header);
                enqueue(packet);
                return;
            case 1:
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The payload is one count byte followed by one type byte per partition, so three
                // partitions give four bytes.
                out.write(BaseCommand.partitions.length);
                for (int i = 0; i < BaseCommand.partitions.length; i++) {
                    out.write(BaseCommand.partitions[i].type);
                }
                byte[] repeatedList = out.toByteArray();
                CommandPacket commandPacket = new CommandPacket((byte) 0x5A, 0x1C0A, repeatedList);
                enqueue(commandPacket);
                return;
            case 2:
                commandPacket = new CommandPacket((byte) 0x5A, 0x1C05, null);
                enqueue(commandPacket);
                // The flag is set after the packet is queued.
                isDetachReset = true;
                return;
            case 3:
                // Mode 3 skips enqueue and puts the ModePacket in both the queue and the map, so
                // parseResponse can find it by tag.
                ModePacket dp = new ModePacket(1);
                cmdQueue.offer(dp);
                cmdMap.put(tag, dp);
                return;
            case 4:
                out = new ByteArrayOutputStream();
                out.write(BaseCommand.partitions.length);
                for (int i = 0; i < BaseCommand.partitions.length; i++) {
                    out.write(BaseCommand.partitions[i].type);
                }
                repeatedList = out.toByteArray();
                commandPacket = new CommandPacket((byte) 0x5A, 0x1C0A, repeatedList);
                enqueue(commandPacket);
                return;
            // Reached by mode 5 and above, which send the same detach-reset request as mode 2 but
            // relay-wrapped by enqueue.
            default:
                commandPacket = new CommandPacket((byte) 0x5A, 0x1C05, null);
                enqueue(commandPacket);
                isDetachReset = true;
                return;
        }

    }

    @Override
    public final PacketStatus parseResponse(int flowCounter, byte[] packetImage, byte opcode, int hciLength) {
        Map time = this.cmdMap;
        int mode = this.mode;
        FotaManager fotaManager = this.fotaManager;

        switch (mode) {
            case 0:
                this.logger.d(tag, AncLogHelper.concat("resp status: ", opcode));
                // A reply shorter than 13 bytes still counts as success, but it clears the channel
                // info: audioChannel becomes -1 and isSecondChannel false.
                int responseLen = packetImage.length;
                // This is the packet that enqueue stored under tag in mode 0; its status becomes
                // the return value.
                CommandPacket pXEE = (CommandPacket) time.get(tag);
                if (responseLen >= 13) {
                    // The byte at offset 9 is the channel, and only the value 2 sets
                    // isSecondChannel.
                    fotaManager.audioChannel = packetImage[9];
                    // Retrieve audio architecture
                    if (fotaManager.audioChannel == 2) {
                        fotaManager.isSecondChannel = true;
                    } else {
                        fotaManager.isSecondChannel = false;
                    }
                    fotaManager.parseChannelInfo(packetImage, !this.isRelay);
                    pXEE.status = PacketStatus.Success;
                    this.resultCode = 0;
                } else {
                    fotaManager.audioChannel = -1;
                    fotaManager.isSecondChannel = false;
                    pXEE.status = PacketStatus.Success;
                    this.resultCode = 0;
                }
                return pXEE.status;
            case 3:
                List<FirmwareVersion> firmwareVersions = new ArrayList<>();
                // Version pairs start at offset 6, and the loop stops when fewer than two bytes
                // remain. For example, an 11-byte reply reads pairs at 6 and 8 and ignores byte
                // 10.
                int index = 6;

                while (index < packetImage.length - 1) { // 避免数组越界
                    FirmwareVersion firmwareVersion = new FirmwareVersion();
                    firmwareVersion.majorVersion = packetImage[index];
                    firmwareVersion.minorVersion = packetImage[index + 1];
                    firmwareVersions.add(firmwareVersion);
                    index += 2;
                }

                FirmwareVersion targetVersion = null;
                // The first entry with major 5 is used; any later match is ignored.
                for (FirmwareVersion version : firmwareVersions) {
                    if (version.majorVersion == 5) {
                        targetVersion = version;
                        break; // 找到目标立即退出循环
                    }
                }

                // This is the entry that execute stored under tag for mode 3.
                CommandPacket latch = (CommandPacket) time.get(tag);
                // With no match, the result is PARTNER_NOT_FOUND, resultCode is -1, and the status
                // is Error.
                if (targetVersion == null) {
                    // 如果没有找到符合条件的条目，标记错误
                    fotaResult = FotaResult.PARTNER_NOT_FOUND;
                    this.resultCode = -1;
                    latch.status = PacketStatus.Error;
                } else {
                    fotaManager.partnerInfo = targetVersion;
                    latch.status = PacketStatus.Success;
                    this.resultCode = 0;
                }
                return latch.status;

            default:
                return super.parseResponse(flowCounter, packetImage, opcode, hciLength);
        }
    }

    /**
     * Modes 0 and 1 are queued and mapped, mode 2 is only queued, and mode 4 queues and maps the
     * relay wrapper. Any other mode queues the wrapper without mapping it. Mode 3 never reaches
     * here.
     */
    public final void enqueue(CommandPacket packet) {
        ConcurrentLinkedQueue queue = cmdQueue;
        Map commandMap = this.cmdMap;
        int mode = this.mode;
        DataPacket h6;

        switch (mode) {
            case 0:
                // 直接将请求包放入队列和 map
                queue.offer(packet);
                commandMap.put(tag, packet);
                break;
            case 1:
                // 直接将请求包放入队列和 map
                queue.offer(packet);
                commandMap.put(tag, packet);
                break;

            case 2:
                // 仅放入队列，不更新映射
                queue.offer(packet);
                break;
            case 4:
                h6 = toRelayPacket(packet);
                queue.offer(h6);
                commandMap.put(tag, h6);
                break;

            default:
                // 默认情况：转换为中继包后仅放入队列
                h6 = toRelayPacket(packet);
                queue.offer(h6);
                break;
        }

    }

}
