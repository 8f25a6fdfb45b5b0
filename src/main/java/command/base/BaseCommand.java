package command.base;

import com.lorvevel.liblogger.LorvevelLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.cache.BinaryFormat;
import app.fota.Device;
import app.fota.data.FirmwareVersion;
import app.fota2.FotaOpcode;
import app.partition.PartitionDescriptor;
import app.task.FotaTask;
import bytes.ByteUtil;
import bytes.Checksum;
import command.FotaCommand;
import command.FotaResult;
import fota.manager.FotaManager;
import lorvevel.listeners.ListenerManager;
import packet.DataPacket;
import packet2.CommandPacket;
import packet2.PacketStatus;
import priority.Priority;

/**
 * One command task of the 155x and 1562 update engines (written from its callers): it queues
 * its request packets, sends them through its manager's host one at a time, reads the responses
 * whose id and type it waits for, and tells the manager when all its packets are answered or what
 * went wrong.
 * <p>
 * The command classes came in four vocabularies. They are kept: the fields below carry every
 * name (the queue and map under each name are the same object; of the id, type and relay fields
 * the first one set counts), the request hook has six names and the response hook three, each
 * default passing on to the next, so a command overrides the one its vocabulary uses.
 */
public abstract class BaseCommand extends FotaTask {

    /**
     * Set while a single-device action waits to be told to the listeners; the listener manager
     * clears it once every listener has heard the action.
     */
    public static boolean singleActionPending;

    /**
     * Settings every command of one update shares, set by the manager when an update starts.
     */
    public static int defaultTimeout = 5000;
    public static int retryCount = 3;
    public static int retryDelay;
    public static int maxLength = 0xC8;
    public static boolean skipVerify;
    public static boolean isCommitting;
    /**
     * Commands started since the update started.
     */
    public static int stepIndex;
    /**
     * Erase and write commands of the 155x engine's whole update, for its progress.
     */
    public static int partnerSteps;
    public static int agentSteps;
    /**
     * Erase and write commands of the 1562 engine's update, by role id.
     */
    public static final int[] partCounts = new int[2];
    public static final int[] partSizes = new int[2];
    public static final int[] sentCounts = new int[2];
    /**
     * The partitions the device reported; both names hold the same array.
     */
    public static PartitionDescriptor[] partitions = new PartitionDescriptor[0];
    public static PartitionDescriptor[] partitionDescriptors = partitions;
    /**
     * The 4 KB blocks of the image being written, in address order.
     */
    public static final ArrayList<PendingEntry> pendingEntries = new ArrayList<>();
    /**
     * Erase commands queued by the erase command.
     */
    public static int count;

    /**
     * One 4 KB block of the image: selected when it has to be erased and written, done once the
     * device erased it.
     */
    public static final class PendingEntry {
        public final byte[] address;
        public final int size;
        public final byte[] data;
        public boolean selected = true;
        public boolean done;

        public PendingEntry(byte[] address, byte[] data) {
            this.address = address;
            this.size = 4096;
            this.data = data;
        }
    }

    /**
     * The 4 KB blocks of an image read from in, the first at address; the last is padded with
     * 0xFF.
     */
    public static ArrayList<PendingEntry> blocksOf(InputStream in, int address) throws IOException {
        ArrayList<PendingEntry> blocks = new ArrayList<>();
        byte[] block = new byte[4096];
        int read;
        while ((read = in.readNBytes(block, 0, 4096)) > 0) {
            byte[] data = Arrays.copyOf(block, 4096);
            Arrays.fill(data, read, 4096, (byte) 0xFF);
            blocks.add(new PendingEntry(ByteUtil.intToBytes(address), data));
            address += 4096;
        }
        return blocks;
    }

    /**
     * The write commands of the selected blocks; first is the payload's first byte (the
     * partition, or the side).
     */
    public static List<CommandPacket> writePackets(List<PendingEntry> blocks, byte first) {
        List<byte[]> pages = new ArrayList<>();
        for (PendingEntry entry : blocks) {
            if (!entry.selected) {
                continue;
            }
            int address = (int) ByteUtil.readUInt32(entry.address);
            for (int offset = 0; offset < entry.size; offset += 256) {
                byte[] data = Arrays.copyOfRange(entry.data, offset, offset + 256);
                if (BinaryFormat.isBlank(data)) {
                    continue;
                }
                Checksum sum = new Checksum();
                sum.update(data, 0, 256);
                byte[] page = new byte[261];
                page[0] = (byte) sum.value;
                System.arraycopy(ByteUtil.intToBytes(address + offset), 0, page, 1, 4);
                System.arraycopy(data, 0, page, 5, 256);
                pages.add(page);
            }
        }
        List<CommandPacket> packets = new ArrayList<>();
        for (int i = 0; i < pages.size(); i += 4) {
            int count = Math.min(4, pages.size() - i);
            byte[] payload = new byte[2 + count * 261];
            payload[0] = first;
            payload[1] = (byte) count;
            for (int j = 0; j < count; j++) {
                System.arraycopy(pages.get(i + j), 0, payload, 2 + j * 261, 261);
            }
            CommandPacket packet = new CommandPacket(CommandPacket.TYPE_CMD, 0x0402, payload);
            packet.address = Arrays.copyOfRange(pages.get(i), 1, 5);
            packets.add(packet);
        }
        return packets;
    }

    /**
     * The answer to a write (0x0402): byte 8 the page count, then the pages' addresses; the first
     * names the command in commandMap.
     */
    public final PacketStatus parseWriteResponse(byte[] packet, byte status) {
        if (status != 0) {
            return handleStatus(status);
        }
        if (packet.length < 13) {
            return PacketStatus.NotSend;
        }
        CommandPacket request = commandMap.get(ByteUtil.toHexString("", Arrays.copyOfRange(packet, 9, 13)));
        if (request == null) {
            return PacketStatus.Sent;
        }
        request.status = PacketStatus.Success;
        return request.status;
    }

    public final Device device;
    public final Device taskManager;
    /**
     * The 1562 manager when the command runs there, null on the 155x engine.
     */
    public final FotaManager manager;
    public final FotaManager fotaManager;
    public final ListenerManager listenerManager;
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * The partition the update writes (155x).
     */
    public final PartitionDescriptor otaInfo;

    public final ConcurrentLinkedQueue<CommandPacket> queue = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<CommandPacket> cmdQueue = queue;
    public final ConcurrentLinkedQueue<CommandPacket> commandQueue = queue;
    public final ConcurrentLinkedQueue<CommandPacket> outgoing = queue;

    public final LinkedHashMap<String, CommandPacket> pending = new LinkedHashMap<>();
    public final LinkedHashMap<String, CommandPacket> cmdMap = pending;
    public final LinkedHashMap<String, CommandPacket> commandMap = pending;
    public final LinkedHashMap<String, CommandPacket> commands = pending;
    public final LinkedHashMap<String, CommandPacket> pendingByName = pending;
    public final LinkedHashMap<String, CommandPacket> packets = pending;
    public final LinkedHashMap<String, CommandPacket> commandsByName = pending;

    public String name;
    public String tag;
    public FotaCommand type;
    public FotaCommand command;
    public FotaOpcode fotaOpcode;
    public FotaOpcode opcode;
    public Priority priority = Priority.High;

    public int id;
    public int raceId;
    public int commandId;
    public int packetId;
    public int requestId;
    public int cmdId;
    public int vendorCode;

    public int group;
    public int raceType;
    public int responseType;
    public int moduleId;
    public int requestModule;
    public int cmdType;
    public int respCode;
    public int opCode;

    public boolean isRelay;
    public boolean relay;
    public boolean autoStart;
    public int relayRaceId;
    public int relayCommandId;
    public int relayPacketId;
    public int relayRequestId;
    public int relayId;
    public int flagsA;
    public int relayRaceType;
    public int relayResponseType;
    public int relayModuleId;
    public int relayRequestModule;
    public int relayType;
    public int flagsB;

    public int timeout = defaultTimeout;
    public int retries;
    public int totalTasks;
    public int index;

    public boolean succeeded;
    public boolean failed;
    public boolean errorOccurred;
    public boolean isStopped;
    public boolean isDetachReset;
    public boolean commitSent;
    public boolean completed;
    public FotaResult result;
    public app.fota2.FotaResult fotaResult;
    public int resultCode;
    public int state;

    /**
     * Which later tasks the manager drops when this one completes, and the lists it drops.
     */
    public StageType skipType = StageType.None;
    public final HashMap<StageType, LinkedList<BaseCommand>> subCommands = new HashMap<>();

    protected BaseCommand(Device device) {
        this.device = device;
        this.taskManager = device;
        this.manager = device instanceof FotaManager ? (FotaManager) device : null;
        this.fotaManager = manager;
        this.listenerManager = manager == null ? null : manager.listenerManager;
        this.otaInfo = device.otaInfo;
    }

    /**
     * Queues the request packets: the hook under each vocabulary's name, each default passing on
     * to the next.
     */
    public void execute() {
        sendRequest();
    }

    public void sendRequest() {
        run();
    }

    public void run() {
        queueRequests();
    }

    public void queueRequests() {
        genRacePackets();
    }

    public void genRacePackets() {
        buildRequest();
    }

    public void buildRequest() {
    }

    /**
     * Reads one response; status is byte 6 of the (unwrapped) packet.
     */
    public PacketStatus parseResponse(int raceId, byte[] packet, byte status, int raceType) {
        return handleResponse(raceId, packet, status, raceType);
    }

    public PacketStatus handleResponse(int raceId, byte[] packet, byte status, int raceType) {
        onResponse(raceId, packet, status, raceType);
        return overallStatus();
    }

    public void onResponse(int raceId, byte[] packet, byte status, int raceType) {
        handleStatus(status);
    }

    /**
     * Marks the command's packet by a response status: 0 (and 0xD0, 0xD1, which the device sends
     * for a state it already has) is success; any other value fails the command with the status
     * as its code.
     */
    public PacketStatus handleStatus(byte status) {
        CommandPacket packet = pending.get(name());
        if (packet == null) {
            for (CommandPacket p : pending.values()) {
                if (p.status != PacketStatus.Success) {
                    packet = p;
                    break;
                }
            }
        }
        boolean ok = status == 0 || status == (byte) 0xD0 || status == (byte) 0xD1;
        if (ok) {
            succeeded = true;
        } else {
            errorOccurred = true;
            resultCode = status;
            if (result == null) {
                result = FotaResult.ERROR_STATUS;
            }
            if (fotaResult == null) {
                fotaResult = app.fota2.FotaResult.ERROR_STATUS;
            }
        }
        if (packet == null) {
            return ok ? PacketStatus.Success : PacketStatus.Error;
        }
        packet.status = ok ? PacketStatus.Success : PacketStatus.Error;
        return packet.status;
    }

    public PacketStatus resolveStatus(byte status) {
        return handleStatus(status);
    }

    public PacketStatus toPacketStatus(byte status) {
        return handleStatus(status);
    }

    public PacketStatus buildStatus(byte status) {
        return handleStatus(status);
    }

    public final PacketStatus overallStatus() {
        boolean all = true;
        for (CommandPacket p : pending.values()) {
            if (p.status == PacketStatus.Error) {
                return PacketStatus.Error;
            }
            all &= p.status == PacketStatus.Success;
        }
        return all ? PacketStatus.Success : PacketStatus.NotSend;
    }

    /**
     * True once every packet of the command is answered with success.
     */
    public boolean isCompleted() {
        for (CommandPacket p : pending.values()) {
            if (p.status != PacketStatus.Success) {
                return false;
            }
        }
        markCompleted();
        return true;
    }

    public final void markCompleted() {
        completed = true;
    }

    public boolean isErrorOccurred() {
        return errorOccurred || failed;
    }

    /**
     * Marks the blocks whose erase packet was answered as erased; on the 1562 engine the table is
     * first read from the prepared image when empty.
     */
    public final void refreshEntries() {
        if (pendingEntries.isEmpty() && manager != null) {
            manager.loadEntries();
        }
        for (PendingEntry entry : pendingEntries) {
            CommandPacket p = pending.get(ByteUtil.toHexString("", entry.address));
            if (p != null && p.status == PacketStatus.Success) {
                entry.done = true;
            }
        }
    }

    public final String name() {
        return name != null ? name : tag;
    }

    public final int respId() {
        return first(id, raceId, commandId, packetId, requestId, cmdId, vendorCode);
    }

    public final int respType() {
        int t = first(group, raceType, responseType, moduleId, requestModule, cmdType, respCode, opCode);
        return t == 0 ? 0x5B : t;
    }

    public final boolean relayed() {
        return isRelay || relay || flagsA != 0;
    }

    public final int relayRespId() {
        return first(relayRaceId, relayCommandId, relayPacketId, relayRequestId, relayId, flagsA);
    }

    public final int relayRespType() {
        int t = first(relayRaceType, relayResponseType, relayModuleId, relayRequestModule, relayType, flagsB);
        return t == 0 ? 0x5B : t;
    }

    private static int first(int... values) {
        for (int v : values) {
            if (v != 0) {
                return v;
            }
        }
        return 0;
    }

    /**
     * A request of this command with the given body.
     */
    public final CommandPacket createPacket(byte[] body) {
        return new CommandPacket(CommandPacket.TYPE_CMD, relayed() ? relayRespId() : respId(), body);
    }

    public final CommandPacket buildPacket(byte[] body) {
        return createPacket(body);
    }

    /**
     * Relay command 0x0D01 that carries the packet to the partner: the destination found by the
     * available-destination query, then the whole inner command.
     */
    public final DataPacket toRelayPacket(CommandPacket packet) {
        FirmwareVersion destination = manager == null ? null : manager.partnerInfo;
        if (destination == null) {
            destination = new FirmwareVersion();
            destination.majorVersion = 5;
        }
        return new DataPacket(destination, packet);
    }

    public final DataPacket wrapRelay(CommandPacket packet) {
        return toRelayPacket(packet);
    }

    public final DataPacket toDataPacket(CommandPacket packet) {
        return toRelayPacket(packet);
    }

    public final DataPacket wrapPacket(CommandPacket packet) {
        return toRelayPacket(packet);
    }

    public final DataPacket wrap(CommandPacket packet) {
        return toRelayPacket(packet);
    }

    public final DataPacket buildDataPacket(CommandPacket packet) {
        return toRelayPacket(packet);
    }

    /**
     * Later tasks dropped when this one completes with the given stage type.
     */
    public final void addSubCommand(StageType type, BaseCommand command) {
        LinkedList<BaseCommand> list = subCommands.get(type);
        if (list == null) {
            list = new LinkedList<>();
            subCommands.put(type, list);
        }
        list.add(command);
    }

    /**
     * Queues the packets and sends the first. A command with nothing to send is completed at once.
     */
    @Override
    public void start() {
        logger.d(name(), "start");
        queue.clear();
        pending.clear();
        retries = 0;
        succeeded = failed = errorOccurred = isStopped = completed = false;
        skipType = StageType.None;
        stepIndex++;
        execute();
        totalTasks = pending.size();
        if (!sendNext()) {
            device.onResponded(this);
        }
    }

    @Override
    public void stop() {
        isStopped = true;
        queue.clear();
    }

    /**
     * Sends the next queued packet and starts the response timer; false when nothing is queued.
     */
    public final boolean sendNext() {
        CommandPacket packet = queue.poll();
        if (packet == null) {
            return false;
        }
        device.send(this, packet.getRaw((byte) 0));
        return true;
    }

    /**
     * Queues again every packet not answered with success, for a retry.
     */
    public final void requeue() {
        queue.clear();
        for (CommandPacket p : pending.values()) {
            if (p.status != PacketStatus.Success) {
                queue.offer(p);
            }
        }
    }

    public final int doneCount() {
        int done = 0;
        for (CommandPacket p : pending.values()) {
            if (p.status == PacketStatus.Success) {
                done++;
            }
        }
        return done;
    }

    /**
     * Takes a response if its id and type are the ones this command waits for; a relay command
     * reads the partner's response carried in the relay notification (after its 8-byte header).
     */
    public final boolean handlePacket(int raceId, int raceType, byte[] packet) {
        if (raceId != respId() || raceType != respType()) {
            return false;
        }
        if (relayed()) {
            if (packet.length < 15) {
                return false;
            }
            packet = Arrays.copyOfRange(packet, 8, packet.length);
            raceType = packet[1];
            raceId = (packet[4] & 0xFF) | (packet[5] & 0xFF) << 8;
            if (raceId != relayRespId() || raceType != relayRespType()) {
                return false;
            }
        }
        parseResponse(raceId, packet, packet[6], raceType);
        return true;
    }
}
