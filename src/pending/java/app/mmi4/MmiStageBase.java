package app.mmi4;

import android.os.Handler;
import android.os.Looper;

import app.fota.ListenerDispatcher;
import app.fota.data.FirmwareVersion;
import app.host.TxScheduler;
import bytes.ByteUtil;
import com.lorvevel.liblogger.LorvevelLogger;
import lorvevel.listeners.AncLogHelper;
import mmi.MmiManager;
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
 * Base of the stages mmi.MmiManager runs, in the manner of app.mmi.stage.BaseMmiStage. A stage
 * queues its packets in buildRequest (each kept under stageName in responses); the host's
 * scheduler pulls them through getData, which starts the manager's response timer. A response
 * with opcode and ackOpcode (for a relayed stage: the partner's response after 8 bytes, with
 * relayOpcode and relayAckOpcode) goes to handleResponse with its status byte. The status is the
 * stage's result unless handleResponse sets another; success follows from it unless
 * handleResponse sets success itself.
 */
public abstract class MmiStageBase implements MmiCommand, TxScheduler.TxData {

    public String stageName;
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    public final MmiManager manager;
    public final ListenerDispatcher dispatcher;
    public final ConcurrentLinkedQueue<CommandPacket> queue = new ConcurrentLinkedQueue<>();
    public final LinkedHashMap<String, CommandPacket> responses = new LinkedHashMap<>();

    public int opcode;
    public int ackOpcode = 0x5B;
    public boolean relay;
    public int relayOpcode;
    public int relayAckOpcode = 0x5B;

    public volatile boolean success;
    public int result = -1;
    /**
     * At 0, doRetry already returns false on its first call.
     */
    public int retryLimit = 0;
    public int retryCount = 0;
    public int initQueueSize;
    public volatile boolean waitingResp;

    public MmiStageBase(MmiManager manager) {
        this.manager = manager;
        this.dispatcher = manager.listenerMgr;
        this.stageName = getClass().getSimpleName();
    }

    public abstract void buildRequest();

    public abstract void handleResponse(int responseOpcode, byte[] data, byte status, int extra);

    /**
     * Wraps a command for the partner earbud. Without a known partner the destination is 6 / -1.
     */
    public final DataPacket toDataPacket(CommandPacket packet) {
        FirmwareVersion dst = manager.partner;
        if (dst == null) {
            dst = new FirmwareVersion();
            dst.majorVersion = 6;
            dst.minorVersion = -1;
        }
        return new DataPacket(dst, packet);
    }

    public final void submit() {
        manager.transport.setDataCallback(this);
    }

    @Override
    public void start() {
        buildRequest();
        initQueueSize = queue.size();
        logger.d(stageName, "mInitQueueSize: " + initQueueSize);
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
            logger.d(stageName, "getData(): cmd is null");
            return null;
        }
        if (packet.isNeedResp()) {
            waitingResp = true;
            ReentrantLock lock = manager.timerLock;
            try {
                if (lock.tryLock() || lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                    try {
                        manager.stopRspTimer4();
                        manager.rspTimer = new Timer();
                        manager.rspTimeoutTask = manager.new RspTimeoutTask();
                        manager.rspTimer.schedule(manager.rspTimeoutTask, manager.rspTimeoutMs);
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
            return type == ackOpcode && id == opcode;
        }
        if (packet.length < 14) {
            return false;
        }
        byte[] inner = Arrays.copyOfRange(packet, 8, packet.length);
        return inner[1] == relayAckOpcode && ByteUtil.readRespId(inner) == relayOpcode;
    }

    @Override
    public final void handleResp(int id, byte[] packet, int type) {
        AncLogHelper.logHexBytes("", packet, new StringBuilder("Rx packet: "), logger, stageName);
        success = false;
        if (relay) {
            if (packet.length < 14) {
                return;
            }
            packet = Arrays.copyOfRange(packet, 8, packet.length);
            type = packet[1];
            id = ByteUtil.readRespId(packet);
            if (type != relayAckOpcode || id != relayOpcode) {
                return;
            }
        } else if (packet.length < 7) {
            return;
        }
        waitingResp = false;
        byte status = ByteUtil.readStatus(id, packet);
        result = status;
        handleResponse(id, packet, status, type);
        success = success || result == 0;
        AncLogHelper.logBoolean(new StringBuilder("mIsRespSuccess ="), success, logger, stageName);
    }

    @Override
    public final boolean doRetry() {
        if (++retryCount > retryLimit) {
            return false;
        }
        if (queue.isEmpty()) {
            buildRequest();
        }
        logger.d(stageName, "start to retry");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!queue.isEmpty()) {
                submit();
            }
        });
        return true;
    }

    /**
     * Whether the stage still waits for its response.
     */
    @Override
    public final boolean isActive() {
        return waitingResp;
    }

    @Override
    public final boolean isRespStatusSuccess() {
        return success;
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
        return stageName;
    }

    @Override
    public final String getLockerKey() {
        return "AirohaMMI1568";
    }

    @Override
    public final Priority getPriority() {
        return Priority.High;
    }
}
