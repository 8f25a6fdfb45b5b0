/*
 * BatteryCommand builds one request, queues it for sending and interprets its reply, with the
 * behaviour fixed by the mode given at construction. The two-argument constructor treats mode 2 as
 * a relayed query to the partner and every other mode as a direct query to the agent. The
 * three-argument constructor treats mode 3 as relayed and every other mode as direct, with role 0.
 * execute picks a one-byte DataPacket or a partition list from buildPacket, and enqueue adds it to
 * the shared cmdQueue and cmdMap under tag. In modes 0 and 2, parseResponse reads the battery
 * level, notifies listeners and sets fotaManager.isBatteryEnough before handleStatus.
 */
package app.device.command;

import lorvevel.listeners.ListenerManager;
import command.base.BaseCommand;
import app.fota2.FotaOpcode;
import app.fota2.FotaResult;
import lorvevel.listeners.AncLogHelper;
import com.lorvevel.liblogger.LorvevelLogger;
import device.DeviceRole2;
import fota.manager.FotaManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class BatteryCommand extends BaseCommand {
    /**
     * Chooses the branch in execute, parseResponse, buildPacket and enqueue; it is final, so one
     * instance never switches behaviour.
     */
    public final int mode;
    /**
     * Written as the third byte of every partition entry in buildPacket and passed to
     * notifyFinished with the battery level.
     */
    public final byte role;

    public BatteryCommand(FotaManager fotaManager, int mode) {
        super(fotaManager);
        this.mode = mode;
        // In the relay setup, the outer race id 0x0D01 carries the inner 0xCD6 request as
        // relayRaceId.
        if (mode != 2) {
            this.tag = "00_GetBattery";
            this.role = DeviceRole2.AGENT.getId();
            this.fotaOpcode = FotaOpcode.GetBatery;
            this.raceId = 0xCD6;
            this.raceType = 0x5D;
        } else {
            this.tag = "00_GetBatteryRelay";
            this.role = DeviceRole2.PARTNER.getId();
            this.fotaOpcode = FotaOpcode.GetBatery;
            this.raceId = 0x0D01;
            this.raceType = 0x5D;
            this.relayRaceId = 0xCD6;
            this.relayRaceType = 0x5D;
            this.isRelay = true;
        }
    }

    /**
     * The third parameter is never read; it only selects this overload, which sets up the 0x430
     * request.
     */
    public BatteryCommand(FotaManager fotaManager, int mode, int reserved) {
        super(fotaManager);
        this.mode = mode;
        // Only mode 3 is relayed here, with 0x0D01 wrapping the inner 0x430 request.
        if (mode != 3) {
            this.tag = "01_Lock_Unlock";
            this.role = (byte) 0;
            this.raceId = 0x430;
            this.raceType = 0x5D;
        } else {
            this.tag = "01_Lock_UnlockRelay";
            this.role = (byte) 0;
            this.raceId = 0x0D01;
            this.raceType = 0x5D;
            this.relayRaceId = 0x430;
            this.relayRaceType = 0x5D;
            this.isRelay = true;
        }
    }

    @Override
    public final void execute() {
        // Modes 0 and 2 send the single byte 0x00, and modes 1, 3 and above send the partition
        // list.
        switch (mode) {
            case 0:
                byte[] header = {0x00};
                DataPacket packet = new DataPacket(header);
                enqueue(packet);
                break;
            case 1:
                CommandPacket commandPacket = null;
                try {
                    commandPacket = buildPacket();
                } catch (IOException e) {
                    e.printStackTrace();
                    // When building fails, the stack trace is printed and nothing is queued, so no
                    // map entry exists for tag.
                    return;
                }
                enqueue(commandPacket);
                break;
            case 2:
                header = new byte[] {0x00};
                packet = new DataPacket(header);
                enqueue(packet);
                break;
            default:
                try {
                    commandPacket = buildPacket();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                enqueue(commandPacket);
                break;
        }
    }

    @Override
    public final PacketStatus parseResponse(int flowCounter, byte[] packetImage, byte opcode, int hciLength) {
        FotaManager fotaManager = this.fotaManager;
        LorvevelLogger logger = this.logger;
        ListenerManager target = listenerManager;

        switch (mode) {
            case 0:
                AncLogHelper.logValue("resp status: ", opcode, logger, tag);
                byte agentOrClient = role;
                // The level is the byte at offset 8, so the reply must be at least nine bytes
                // long.
                int i = packetImage[8];
                logger.d(tag, String.format(Locale.US, "target battery threshold: %d", new Object[] {Integer.valueOf(fotaManager.settings.batteryThreshold)}));
                // Logged before masking, so a raw byte 0xC8 prints as -56 here.
                logger.d(tag, String.format(Locale.US, "agentOrClient: %d, battery level: %d", new Object[] {Byte.valueOf(agentOrClient), Byte.valueOf((byte) i)}));
                // Masking turns the signed byte into 0 to 255, so 0xC8 becomes 200.
                i &= 0xFF;
                // Listeners hear the level before the threshold check, so they are told even when
                // the level is too low.
                target.notifyFinished(agentOrClient, i);
                // The comparison is strict: with threshold 30, level 29 stops the run and level 30
                // counts as enough.
                if (i < fotaManager.settings.batteryThreshold) {
                    logger.d(tag, "battery level is lower than threshold");
                    FotaResult er = FotaResult.BATTERY_LOW;
                    fotaResult = er;
                    // The device status is replaced by the ordinal of BATTERY_LOW, so handleStatus
                    // works from that value instead.
                    opcode = (byte) er.ordinal();
                    isStopped = true;
                    fotaManager.isBatteryEnough = false;
                } else {
                    fotaManager.isBatteryEnough = true;
                }
                return handleStatus(opcode);
            // Same steps as mode 0 for the partner role, reading the level from the same offset.
            case 2:
                byte role = this.role;
                int batteryLevel = packetImage[8];
                AncLogHelper.logValue("resp status: ", opcode, logger, tag);
                logger.d(tag, String.format(Locale.US, "target battery threshold: %d", new Object[] {Integer.valueOf(fotaManager.settings.batteryThreshold)}));
                logger.d(tag, String.format(Locale.US, "agentOrClient: %d, battery level: %d", new Object[] {Byte.valueOf(role), Byte.valueOf((byte) batteryLevel)}));
                batteryLevel &= 0xFF;
                target.notifyFinished(role, batteryLevel);
                if (batteryLevel < fotaManager.settings.batteryThreshold) {
                    logger.d(tag, "battery level is lower than threshold");
                    FotaResult er = FotaResult.BATTERY_LOW;
                    opcode = (byte) er.ordinal();
                    fotaResult = er;
                    fotaManager.isBatteryEnough = false;
                    isStopped = true;
                } else {
                    fotaManager.isBatteryEnough = true;
                }
                return handleStatus(opcode);
            default:
                // Modes 1, 3 and above use the base class handling of the reply.
                return super.parseResponse(flowCounter, packetImage, opcode, hciLength);
        }
    }

    /**
     * The payload is one count byte, then three bytes per partition (type, partition role,
     * this.role). For example, two partitions give 1 + 2 × 3 = 7 bytes. Both branches build the
     * same 0x5A/0x430 packet.
     */
    public final CommandPacket buildPacket() throws IOException {
        byte role = this.role;

        switch (mode) {
            case 1: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // write(int) keeps only the low 8 bits, so 256 partitions would be counted as 0.
                out.write(BaseCommand.partitions.length);
                for (int i = 0; i < BaseCommand.partitions.length; i++) {
                    byte[] serializedData = new byte[3];
                    serializedData[0] = BaseCommand.partitions[i].type;
                    serializedData[1] = BaseCommand.partitions[i].role;
                    serializedData[2] = role;
                    out.write(serializedData);
                }
                byte[] agentPartitionList = out.toByteArray();
                CommandPacket packet = new CommandPacket((byte) 0x5A, 0x430, null);
                packet.setPayload(agentPartitionList);
                return packet;
            }
            default: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(BaseCommand.partitions.length);
                for (int i = 0; i < BaseCommand.partitions.length; i++) {
                    byte[] serializedData = new byte[3];
                    serializedData[0] = BaseCommand.partitions[i].type;
                    serializedData[1] = BaseCommand.partitions[i].role;
                    serializedData[2] = role;
                    out.write(serializedData);
                }
                byte[] agentPartitionList = out.toByteArray();
                CommandPacket packet = new CommandPacket((byte) 0x5A, 0x430, null);
                packet.setPayload(agentPartitionList);
                return packet;
            }
        }
    }

    /**
     * In mode 2 the relay wrapper is both queued and stored. In the default branch the wrapper is
     * queued but the unwrapped packet is stored under tag.
     */
    public final void enqueue(CommandPacket packet) {
        ConcurrentLinkedQueue queue = this.cmdQueue;
        Map commandMap = this.cmdMap;
        int mode = this.mode;

        DataPacket dp;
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
                dp = toRelayPacket(packet);
                queue.offer(dp);
                commandMap.put(tag, dp);
                break;


            // Reached by mode 3 and any mode above it.
            default:
                // 默认情况：中继包放入队列，原始请求包放入 map
                dp = toRelayPacket(packet);
                queue.offer(dp);
                commandMap.put(tag, packet);
                break;
        }

    }
}
