package app.mmi2;

import android.os.Handler;
import android.os.Looper;

import app.fota.data.FirmwareVersion;
import app.host.TxScheduler;
import app.mmi.MmiManager;
import bytes.ByteUtil;
import com.lorvevel.liblogger.LorvevelLogger;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.ListenerManager;
import packet.DataPacket;
import packet2.CommandPacket;
import priority.Priority;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the stages app.mmi.MmiManager runs, in the manner of app.mmi.command.BaseStage. A stage
 * queues its packets in buildRequest (each kept under name in commandMap); the host's scheduler
 * pulls them through getData, which starts the manager's response timer. A response with
 * commandId and responseId (its type; for a relayed stage: the partner's response after 8 bytes,
 * with relayCommandId and relayResponseId) goes to onResponse with its status byte, which is also
 * the stage's resultCode unless onResponse sets another.
 */
public abstract class MmiCommand implements MmiTask, TxScheduler.TxData {

    /**
     * The agent is the right earbud, as the agent-channel query last read it.
     */
    public static boolean partnerMode;

    public String name;
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    public final MmiManager manager;
    public final ListenerManager listenerManager;
    public final ConcurrentLinkedQueue<CommandPacket> queue = new ConcurrentLinkedQueue<>();
    public final LinkedHashMap<String, CommandPacket> commandMap = new LinkedHashMap<>();

    public int commandId;
    public int responseId = 0x5B;
    /**
     * A second response type the stage also takes (-1: none).
     */
    public int altResponseId = -1;
    public boolean relay;
    public int relayCommandId;
    public int relayResponseId = 0x5B;

    public boolean finished;
    public int resultCode = -1;
    /**
     * At 0, doRetry already returns false on its first call.
     */
    public int retryLimit = 0;
    public int retryCount = 0;
    public int initQueueSize;
    public volatile boolean waitingResp;
    public volatile boolean respSuccess;
    /**
     * Set by onResponse when a follow-up packet of the response is still to come; the stage then
     * stays current and keeps waiting.
     */
    public boolean awaitingBattery;

    public MmiCommand(MmiManager manager) {
        this.manager = manager;
        this.listenerManager = manager.listenerMgr;
        this.name = getClass().getSimpleName();
    }

    public abstract void buildRequest();

    public abstract void onResponse(int commandId, byte[] packet, byte status, int responseId);

    /**
     * Wraps a command for the partner earbud. Without a known partner the destination is 6 / -1.
     */
    public final DataPacket wrapRelay(CommandPacket packet) {
        FirmwareVersion dst = manager.partnerInfo;
        if (dst == null) {
            dst = new FirmwareVersion();
            dst.majorVersion = 6;
            dst.minorVersion = -1;
        }
        return new DataPacket(dst, packet);
    }

    public final void submit() {
        manager.hostManager.setDataCallback(this);
    }

    @Override
    public void start() {
        buildRequest();
        initQueueSize = queue.size();
        logger.d(name, "mInitQueueSize: " + initQueueSize);
        if (initQueueSize >= 2) {
            for (int i = 0; i < 4; i++) {
                submit();
            }
        } else if (initQueueSize == 1) {
            submit();
        }
    }

    @Override
    public final byte[] getData() {
        CommandPacket packet = queue.poll();
        if (packet == null) {
            logger.d(name, "getData(): cmd is null");
            return null;
        }
        if (packet.isNeedResp()) {
            waitingResp = true;
            ReentrantLock lock = manager.timerLock;
            try {
                if (lock.tryLock() || lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                    try {
                        manager.stopRspTimer();
                        manager.rspTimer = new Timer();
                        manager.timeoutTask = manager.new RspTimeoutTask();
                        manager.rspTimer.schedule(manager.timeoutTask, manager.timeoutMs);
                    } finally {
                        lock.unlock();
                    }
                }
            } catch (InterruptedException e) {
                logger.e(e);
            }
        }
        return packet.getRaw((byte) 0);
    }

    @Override
    public boolean isExpectedResp(int id, int type, byte[] packet) {
        if (!relay) {
            return (type == responseId || type == altResponseId) && id == commandId;
        }
        if (packet.length < 14) {
            return false;
        }
        byte[] inner = Arrays.copyOfRange(packet, 8, packet.length);
        return inner[1] == relayResponseId && ByteUtil.readRespId(inner) == relayCommandId;
    }

    @Override
    public final void handleResp(int id, byte[] packet, int type) {
        AncLogHelper.logHexBytes("", packet, new StringBuilder("Rx packet: "), logger, name);
        respSuccess = false;
        if (relay) {
            if (packet.length < 14) {
                return;
            }
            packet = Arrays.copyOfRange(packet, 8, packet.length);
            type = packet[1];
            id = ByteUtil.readRespId(packet);
            if (type != relayResponseId || id != relayCommandId) {
                return;
            }
        } else if (packet.length < 7) {
            return;
        }
        waitingResp = false;
        // Each packet tells anew whether a follow-up is still to come.
        awaitingBattery = false;
        byte status = ByteUtil.readStatus(id, packet);
        resultCode = status;
        onResponse(id, packet, status, type);
        waitingResp = awaitingBattery;
        respSuccess = finished || resultCode == 0;
        AncLogHelper.logBoolean(new StringBuilder("mIsRespSuccess ="), respSuccess, logger, name);
    }

    @Override
    public final boolean doRetry() {
        if (++retryCount > retryLimit) {
            return false;
        }
        if (queue.isEmpty()) {
            buildRequest();
        }
        logger.d(name, "start to retry");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!queue.isEmpty()) {
                submit();
            }
        });
        return true;
    }

    /**
     * A follow-up packet of the response is still to come, so the stage stays current.
     */
    @Override
    public final boolean isFailed() {
        return awaitingBattery;
    }

    /**
     * Whether onResponse marked the stage finished.
     */
    @Override
    public final boolean isDone() {
        return finished;
    }

    @Override
    public final boolean isRespStatusSuccess() {
        return respSuccess;
    }

    @Override
    public final boolean isStopWhenFail() {
        return false;
    }

    @Override
    public final boolean isWaitingResp() {
        return waitingResp;
    }

    @Override
    public final String getSimpleName() {
        return name;
    }

    @Override
    public final String getLockerKey() {
        return "LorvevelMMI";
    }

    @Override
    public final Priority getPriority() {
        return Priority.High;
    }
}
