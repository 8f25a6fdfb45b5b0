package worker;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.host.AbstractHost;
import fota.FotaHost;
import fota.FotaResult;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * One stage of a firmware update as its manager runs it: the stage queues its commands in prepare,
 * sends them through the manager's host, matches each response by race id and type, and tells
 * the manager when it is completed, which later stages to skip, or what went wrong. Subclasses
 * queue commands in prepare and read responses in onResponse.
 */
public abstract class FotaStage {

    /**
     * Which later stages the manager drops from its queue once this stage completes.
     */
    public enum SkipType {
        None,
        All_stages,
        Compare_stages,
        Erase_stages,
        Program_stages,
        CompareErase_stages,
        Client_Erase_stages,
        WritePartnerStateCheckIntegrity_stages,
        Sinlge_StateUpdate_stages,
    }

    public final FotaHost host;
    public final LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * Commands not sent yet. The other names are the same queue.
     */
    public final ConcurrentLinkedQueue<CommandPacket> cmdQueue = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<CommandPacket> queue = cmdQueue;
    public final ConcurrentLinkedQueue<CommandPacket> commandQueue = cmdQueue;

    /**
     * Every command of the stage by the key its response is matched with. The other names are the
     * same map.
     */
    public final LinkedHashMap<String, CommandPacket> cmdMap = new LinkedHashMap<>();
    public final LinkedHashMap<String, CommandPacket> pending = cmdMap;
    public final LinkedHashMap<String, CommandPacket> pendingCommands = cmdMap;
    public final LinkedHashMap<String, CommandPacket> requests = cmdMap;

    public String stepName = getClass().getSimpleName();
    public String tag;
    /**
     * Race id and type of the responses this stage reads; extraRaceType is a second accepted type.
     */
    public int raceId;
    public int raceType = 0x5B;
    public int extraRaceType = -1;
    /**
     * A relay stage sends each command to the partner inside relay command 0x0D01 and reads the
     * inner response, whose id and type are relayRaceId and relayRaceType.
     */
    public boolean isRelay;
    public int relayRaceId;
    public int relayRaceType;
    public int timeoutMs = FotaStep.defaultTimeout;
    public int retries;
    public boolean isStopped;
    public boolean errorOccurred;
    public FotaResult errorResult = FotaResult.EXCEPTION;
    /**
     * A response status the stage accepted without an error.
     */
    public boolean errorTolerated;
    public SkipType skipType = SkipType.None;
    public final HashMap<SkipType, LinkedList<FotaStep>> skipStages = new HashMap<>();

    public int totalTasks;
    public int doneCount;
    public int completedCount;
    public int recipientCounter;
    public boolean hasMultipleCommands;
    public boolean expectsResponse = true;
    /**
     * Commands sent and not answered yet.
     */
    public int waitingRespCount;

    protected FotaStage(FotaHost host) {
        this.host = host;
    }

    /**
     * Queues the stage's commands in cmdQueue and records each in cmdMap.
     */
    public abstract void prepare();

    /**
     * Reads one response of the stage; status is byte 6 of the packet. Returns false for a
     * response the stage does not count, such as a repeat.
     */
    public abstract boolean onResponse(byte[] packet, byte status, int raceType);

    /**
     * The log line for one response.
     */
    public String describeResponse(int raceId, int raceType, byte[] packet) {
        return "rsp = " + stepName + ", race_id = " + raceId + ", race_type = " + raceType;
    }

    /**
     * Queues the commands and sends the first ones.
     */
    public void start() {
        logger.d(stepName, "function = start()");
        cmdQueue.clear();
        cmdMap.clear();
        waitingRespCount = 0;
        prepare();
        totalTasks = cmdQueue.size();
        pollCmdQueue();
    }

    public void stop() {
        isStopped = true;
        cmdQueue.clear();
    }

    public final boolean isStopped() {
        return isStopped;
    }

    /**
     * Sends the next command; in long packet mode as many as the transmit interval allows. Then
     * the host's response timer (or long packet timer) starts.
     */
    public final void pollCmdQueue() {
        AbstractHost channel = host.getHost();
        if (channel == null) {
            return;
        }
        boolean longPacketMode = host.isDoingCommit();
        int count = longPacketMode ? Math.max(1, FotaStep.transmitInterval) : 1;
        boolean sent = false;
        for (int i = 0; i < count; i++) {
            CommandPacket cmd = cmdQueue.poll();
            if (cmd == null) {
                break;
            }
            byte[] raw = isRelay ? wrapRelay(cmd) : cmd.getRaw((byte) 0);
            if (cmd.isNeedResp()) {
                waitingRespCount++;
            }
            channel.writePacket(raw);
            FotaStep.sentPacketCount++;
            sent = true;
        }
        if (!sent) {
            return;
        }
        if (longPacketMode) {
            host.resetState();
        } else {
            host.isRunning();
        }
    }

    /**
     * Puts every unanswered command back into the queue and sends again; counts one retry.
     */
    public final void prePoolCmdQueue() {
        retries++;
        logger.d(stepName, "function = prePoolCmdQueue(), retry: " + retries);
        cmdQueue.clear();
        waitingRespCount = 0;
        for (CommandPacket cmd : cmdMap.values()) {
            if (cmd.status != PacketStatus.Success) {
                cmdQueue.offer(cmd);
            }
        }
        pollCmdQueue();
    }

    public final boolean isRetryUpToLimit() {
        return retries >= FotaStep.maxRetries;
    }

    public final boolean isCmdQueueEmpty() {
        return cmdQueue.isEmpty();
    }

    public final int getWaitingRespCount() {
        return waitingRespCount;
    }

    public final boolean isExpectedResponse(int raceId, int raceType) {
        return raceId == this.raceId && (raceType == this.raceType || raceType == extraRaceType);
    }

    public final boolean parseResponse(int raceId, int raceType, byte[] packet) {
        if (isRelay) {
            // the relayed response follows an 8-byte header
            if (packet.length < 15) {
                return false;
            }
            packet = Arrays.copyOfRange(packet, 8, packet.length);
            raceType = packet[1];
            raceId = (packet[4] & 0xFF) | (packet[5] & 0xFF) << 8;
            if (raceType != relayRaceType || raceId != relayRaceId) {
                return false;
            }
        }
        byte status = packet[6];
        logger.d(stepName, describeResponse(raceId, raceType, packet));
        boolean counted = onResponse(packet, status, raceType);
        if (counted && waitingRespCount > 0) {
            waitingRespCount--;
        }
        return counted;
    }

    /**
     * The manager asks this after each response; true once every command of the stage has its
     * success mark.
     */
    public boolean isRespStatusSuccess() {
        for (CommandPacket cmd : cmdMap.values()) {
            if (cmd.status != PacketStatus.Success) {
                return false;
            }
        }
        return true;
    }

    public boolean isCompleted() {
        return isRespStatusSuccess();
    }

    public boolean isErrorOccurred() {
        return errorOccurred;
    }

    public final FotaResult getErrorCode() {
        return errorResult;
    }

    public final int getTotalTaskCount() {
        return totalTasks;
    }

    public final int getCompletedTaskCount() {
        int done = 0;
        for (CommandPacket cmd : cmdMap.values()) {
            if (cmd.status == PacketStatus.Success) {
                done++;
            }
        }
        return done;
    }

    public SkipType getSkipType() {
        return skipType;
    }

    public final void addSkipStage(SkipType type, FotaStep stage) {
        LinkedList<FotaStep> list = skipStages.get(type);
        if (list == null) {
            list = new LinkedList<>();
            skipStages.put(type, list);
        }
        list.add(stage);
    }

    public final LinkedList<FotaStep> getSkipStages(SkipType type) {
        return skipStages.get(type);
    }

    public final int getRespType() {
        return raceType;
    }

    public final int getRaceId() {
        return raceId;
    }

    public final int getRespTimeout() {
        return timeoutMs;
    }

    /**
     * Relay command 0x0D01: the destination's type and id, then the whole inner command.
     */
    public final byte[] wrapRelay(CommandPacket cmd) {
        byte[] inner = cmd.getRaw((byte) 0);
        byte[] payload = new byte[inner.length + 2];
        payload[0] = FotaStep.relayDstType;
        payload[1] = FotaStep.relayDstId;
        System.arraycopy(inner, 0, payload, 2, inner.length);
        return new CommandPacket(CommandPacket.TYPE_CMD, 0x0D01, payload).getRaw((byte) 0);
    }
}
