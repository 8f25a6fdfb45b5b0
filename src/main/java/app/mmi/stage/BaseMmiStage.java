/*
 * Provides the shared request/response cycle of an MMI stage. start lets the subclass fill
 * cmdQueue and cmdMap through enqueueCommands, then pollCmdQueue registers the stage as the
 * connection's data callback. The connection pulls bytes through getData, which dequeues one
 * command and, if that command needs a reply, arms the manager's response timer. Replies are
 * screened by isExpectedResp and parsed by handleResp, which unwraps relayed packets, extracts a
 * status byte, hands over to the subclass onResponse and then derives respSuccess. Subclass
 * constructors must set the expected and relay ids and types before start runs.
 */
package app.mmi.stage;

import android.os.Handler;
import android.os.Looper;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import app.fota.ListenerDispatcher;
import app.fota.data.FirmwareVersion;
import app.host.TxScheduler;
import lorvevel.listeners.AncLogHelper;
import mmi.manager.MmiManager;
import packet2.CommandPacket;
import priority.Priority;
import packet.DataPacket;
import bytes.ByteUtil;

public abstract class BaseMmiStage implements MmiStage, TxScheduler.TxData {

    /**
     * Commands not yet sent; subclasses offer to it in enqueueCommands and getData polls from it
     * one at a time.
     */
    public final ConcurrentLinkedQueue cmdQueue;

    public String stageName;

    public final LorvevelLogger logger;

    /**
     * Keyed by stage name so a subclass's onResponse can find its own command and set its status.
     */
    public final LinkedHashMap cmdMap;

    public final MmiManager manager;

    public final ListenerDispatcher listeners;

    /**
     * Volatile so another thread reading it through isRespStatusSuccess sees the latest value
     * written by handleResp.
     */
    public volatile boolean respSuccess;

    public final Priority priority;

    /**
     * Inner id and type a relayed reply must carry once its 8-byte header is dropped; these are
     * consulted only when relay is true.
     */
    public int relayRespId;

    public byte statusCode;

    public int initQueueSize;

    public byte relayRespType;

    public boolean waitingResp;

    public byte expectedRespType;

    public int expectedRespId;

    public boolean relay;

    /**
     * Static, so one value is shared by every stage; MmiStageMisc copies it into
     * KeyActionStore.partner.
     */
    public static boolean extendedMode;

    public int retryCount;

    public BaseMmiStage(final MmiManager manager) {
        stageName = "AirohaMmiStage158x";
        logger = LorvevelLogger.getInstance();
        retryCount = 0;
        statusCode = (byte)-1;
        expectedRespId = 0;
        expectedRespType = (byte) 91;
        initQueueSize = 0;
        priority = Priority.High;
        waitingResp = false;
        relay = false;
        relayRespId = 0x0D01;
        relayRespType = 0x5D;
        this.listeners = manager.listenerMgr;
        this.manager = manager;
        cmdQueue = new ConcurrentLinkedQueue();
        cmdMap = new LinkedHashMap();
        expectedRespType = (byte)91;
        // Replaces the placeholder set above, so the log tag defaults to the concrete class name
        // unless a subclass constructor sets its own.
        stageName = this.getClass().getSimpleName();
    }

    public abstract void enqueueCommands();

    @Override
    public final boolean isCompleted() {
        return false;
    }

    public final DataPacket wrapCommand(CommandPacket commandpacket) {
        FirmwareVersion firmwareversion;
        DataPacket obj;
        // Uses the partner's firmware version when the manager has one; otherwise a fresh
        // FirmwareVersion with major 6 and minor -1 is built, so wrapping works before partner
        // info arrives.
        if ((firmwareversion = manager.partnerInfo) != null) {
            obj = new DataPacket(firmwareversion, commandpacket);
        } else {
            firmwareversion = new FirmwareVersion();
            firmwareversion.majorVersion = 6;
            firmwareversion.minorVersion = -1;
            obj = new DataPacket(firmwareversion, commandpacket);
        }
        return obj;
    }

    @Override
    public final boolean doRetry() {
        if(++retryCount <= 0) {
            // Refills only an empty queue, so commands still pending are not queued twice.
            if (cmdQueue.isEmpty()) {
                enqueueCommands();
            }
            logger.d(stageName, "start to retry");
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public final void run() {
                    // Runs on the main looper, and polls only if the queue still holds commands
                    // when the post runs.
                    String simpleName = stageName;
                    ConcurrentLinkedQueue queue = cmdQueue;
                    String text = " pollCmdQueue mCmdPacketQueue.size() = " + queue.size();
                    logger.d(simpleName, text);
                    if (queue.size() != 0) {
                        pollCmdQueue();
                    }
                }
            });
            return true;
        }
        return false;
    }

    public final void pollCmdQueue() {
        logger.d(stageName, "pollCmdQueue: sendToScheduler");
        // Sends nothing itself: it makes this stage the connection's data callback, and the
        // connection then pulls bytes through getData.
        manager.connection.setDataCallback(this);
    }

    @Override
    public final byte[] getData() {
        logger.d(stageName, "getData()");
        CommandPacket cmd = (CommandPacket) this.cmdQueue.poll();
        if(cmd != null) {
            if (cmd.isNeedResp()) {
                waitingResp = true;
                MmiManager manager = this.manager;
                ReentrantLock lock = manager.timerLock;
                manager.gLogger.d("AirohaMmiMgr158x", "startRspTimer()");
                try {
                    // Takes the lock at once if it is free, otherwise waits up to 3000 ms; if both
                    // attempts fail the timer is not restarted, yet the command's bytes are still
                    // returned.
                    if (lock.tryLock() || lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                        manager.stopRspTimer5();
                        manager.rspTimer = new Timer();
                        manager.rspTimeoutTask = manager.new RspTimeoutTask();
                        manager.rspTimer.schedule(manager.rspTimeoutTask, (long) manager.rspTimeoutMs);
                        manager.gLogger.d("AirohaMmiMgr158x", "Rsp Timer started with timeout(ms): " + manager.rspTimeoutMs);
                    }
                } catch (Exception ex) {
                    manager.gLogger.e(ex);
                } finally {
                    // Unlocks only when this thread holds the lock, since unlocking an unheld
                    // ReentrantLock throws IllegalMonitorStateException.
                    if (lock.isHeldByCurrentThread()) {
                        lock.unlock();
                    }
                }
            }
            return cmd.getRaw((byte) 0);
        } else {
            logger.d(stageName, "getData(): cmd is null");
        }
        return null;
    }

    @Override
    public final String getLockerKey() {
        return "AirohaMMI158x";
    }

    @Override
    public final Priority getPriority() {
        return priority;
    }

    @Override
    public final String getSimpleName() {
        return stageName;
    }

    @Override
    public final void handleResp(int respId, byte[] payload, int respType) {
        String tag = stageName;
        AncLogHelper.logHexBytes("", payload, new StringBuilder("Rx packet: "), logger, tag);
        // Replies that don't match the outer id and type are ignored, leaving respSuccess and
        // statusCode untouched.
        if (respId == expectedRespId && respType == expectedRespType) {
            boolean mIsRespSuccess;
            respSuccess = false;
            if (relay) {
                // relayed responses carry the inner packet after an 8-byte header
                payload = Arrays.copyOfRange(payload, 8, payload.length);
                respType = payload[1];
                respId = ByteUtil.readRespId(payload);
                // A relayed reply whose inner type or id differs is dropped before onResponse
                // runs, and the stage stays marked as failed.
                if (respType != relayRespType || respId != relayRespId) {
                    return;
                }
                statusCode = ByteUtil.readStatus(respId, payload);
            } else if (respId != 2304 && respId != 2305) {
                statusCode = payload[6];
            } else {
                statusCode = payload[8];
            }

            // onResponse may overwrite statusCode, and respSuccess is derived afterwards from that
            // value, so any respSuccess a subclass sets is replaced. For example, a subclass that
            // sets statusCode to -1 makes the stage fail even when the reply's status byte was 0.
            onResponse(respId, payload, statusCode, respType);
            if (statusCode == 0) {
                mIsRespSuccess = true;
            } else {
                mIsRespSuccess = false;
            }

            respSuccess = mIsRespSuccess;

            String text = stageName;
            AncLogHelper.logInt(new StringBuilder("mStatusCode ="), statusCode, logger, text);

            text = stageName;
            AncLogHelper.logBoolean(new StringBuilder("mIsRespSuccess ="), respSuccess, logger, text);
        }
    }

    public abstract void onResponse(int respId, byte[] payload, byte status, int respType);

    @Override
    public final boolean isExpectedResp(int respId, int respType, byte[] data) {
        try {
            if (!relay) {
                if (respType == expectedRespType && respId == expectedRespId){
                    return true;
                }
                return false;
            }

            // Under relay the outer id and type are not checked here; a packet shorter than 9
            // bytes has no inner packet to read and is rejected.
            if (data.length < 9) {
                return false;
            }

            data = Arrays.copyOfRange(data, 8, data.length);
            byte type = data[1];
            int id = ByteUtil.readRespId(data);
            if (type == relayRespType && id == relayRespId) {
                return true;
            }
        } catch (Exception e) {
            // Any exception, such as ByteUtil reading past a short inner packet, is logged and
            // treated as an unexpected reply.
            logger.e(e);
        }
        return false;
    }

    @Override
    public final boolean isRespStatusSuccess() { return respSuccess; }

    @Override
    public final boolean isStopWhenFail() {
        return false;
    }

    @Override
    public final boolean isWaitingResp() {
        return waitingResp;
    }

    @Override
    public final void start() {
        enqueueCommands();
        initQueueSize = cmdQueue.size();
        String tag = this.stageName;
        String text = "mInitQueueSize: " + initQueueSize;
        logger.d(tag, text);

        // With two or more queued commands pollCmdQueue is called four times, with one command
        // once, and with none not at all; each call only re-registers this stage as the data
        // callback.
        if (((ConcurrentLinkedQueue)cmdQueue).size() != 0) {
            if (((ConcurrentLinkedQueue)cmdQueue).size() >= 2) {

                logger.d(stageName, " PrePollSize = 4");

                for(int i = 0; i < 4; ++i) {
                    this.pollCmdQueue();
                }
            } else {
                this.pollCmdQueue();
            }
        }
    }
}
