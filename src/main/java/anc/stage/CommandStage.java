/*
 * Base stage for one request-response exchange over the host's transmit scheduler. start calls
 * buildCommand, which subclasses override to fill cmdQueue and to record each packet in sentCmds
 * by name. pollCommandQueue registers this stage with the host, and getData then dequeues a packet
 * and arms the manager's response timer. handleResp filters incoming packets by id and type,
 * extracts the status code, calls parseResponse, and derives respSuccess from the final status
 * code. doRetry rebuilds the command and polls again while retryCount stays within maxRetry.
 */
package anc.stage;

import android.os.Handler;
import android.os.Looper;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import app.fota.data.FirmwareVersion;
import app.host.TxScheduler;
import bytes.ByteUtil;
import lorvevel.listeners.AncLogHelper;
import lorvevel.listeners.AncManager;
import lorvevel.listeners.ListenerManager;
import packet.DataPacket;
import packet2.CommandPacket;
import priority.Priority;

public class CommandStage implements AncStage, TxScheduler.TxData {

    /**
     * Replaced in the constructor by the simple class name, and again by subclasses that set their
     * own; it is also the key into sentCmds.
     */
    public String name = "LorvevelAncStage" + (int) 1568;
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    public final ListenerManager manager;
    public final AncManager context;

    /**
     * With the default 0, the first doRetry call already returns false.
     */
    public int maxRetry = 0;
    public int retryCount = 0;
    public volatile boolean respSuccess;
    /**
     * Stays -1 until a response arrives; parseResponse implementations may overwrite it before
     * handleResp reads it.
     */
    public byte statusCode = -1;
    public int cmdId = 0;
    public byte respType = (byte) 0x5b;
    public int initQueueSize = 0;
    public final Priority priority = Priority.High;
    public boolean waitingResp = false;
    public final ConcurrentLinkedQueue cmdQueue;
    public final LinkedHashMap sentCmds;
    /**
     * When true, responses are unwrapped: the real packet starts 8 bytes in, and relayCmdId and
     * relayRespType identify it.
     */
    public boolean relayMode = false;
    public int relayCmdId = 0xd01;
    public byte relayRespType = (byte) 0x5d;

    public CommandStage(AncManager context)
    {
        this.manager = context.mListenerMgr;
        this.context = context;
        cmdQueue = new ConcurrentLinkedQueue();
        sentCmds = new LinkedHashMap();
        respType = (byte) 0x5b;
        name = getClass().getSimpleName();
    }

    @Override
    public final boolean isDone() {
        return false;
    }

    public void buildCommand() {

    }

    public void parseResponse(int id, byte[] data, byte status, int type) {
    }

    /**
     * Wraps the command in a DataPacket tied to the partner's firmware version, or to a default
     * version 6 with minor -1 when none is known.
     */
    public final DataPacket newResultPacket(CommandPacket cmdPacket){
        FirmwareVersion v = context.partner;
        DataPacket resultPacket;

        if(v != null){
            resultPacket = new DataPacket(v, cmdPacket);
        }
        else{
            // no known version: fall back to a default one
            FirmwareVersion temp = new FirmwareVersion();
            temp.majorVersion = 6;
            temp.minorVersion = -1;
            resultPacket = new DataPacket(temp, cmdPacket);
        }

        return resultPacket;
    }

    @Override
    public final boolean doRetry() {
        // The count rises before the check, so with maxRetry 1 the first call retries and the
        // second returns false.
        retryCount++;
        if (retryCount > maxRetry) {
            return false;
        } else {
            // Rebuilds only when the queue has run dry, so packets still queued are not
            // duplicated.
            if(cmdQueue.isEmpty()){
                buildCommand();
            }
            logger.d(name, "start to retry");
            // The poll is posted to the main looper, so sending resumes on the main thread after
            // this method has returned true.
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            mainThreadHandler.post(new Runnable() {
                public void run() {
                    logger.d(name, " pollCmdQueue mCmdPacketQueue.size() = " + cmdQueue.size());
                    if (cmdQueue.size() != 0) {
                        pollCommandQueue();
                    }
                }
            });
            return true;
        }
    }

    public final void pollCommandQueue() {
        logger.d(name, "pollCmdQueue: sendToScheduler");
        // Registers this stage with the host as the data source; packets leave through getData.
        context.mHost.setDataCallback(this);
    }

    @Override
    public final byte[] getData() {
        logger.d(name, "getData()");
        CommandPacket commandPacket2 = (CommandPacket) cmdQueue.poll();
        if (commandPacket2 != null) {
            // Only packets that expect a response arm the timeout; other packets are returned
            // without touching the timer.
            if (commandPacket2.isNeedResp()) {
                waitingResp = true;
                ReentrantLock lock = context.mTimerLock;
                LorvevelLogger managerLogger = context.mLogger;
                managerLogger.d("LorvevelAncMgr", "startRspTimer()");
                try {
                    // Tries the lock at once and then waits up to 3000 ms; if both attempts fail,
                    // no timer starts, but the packet is still returned.
                    if (lock.tryLock() || lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                        // Cancels any earlier timer before scheduling a fresh RspTimeoutTask after
                        // mRspTimeoutMs.
                        context.stopRspTimer3();
                        context.mRspTimer = new Timer();
                        AncManager.RspTimeoutTask timeoutTask = context.mRspTimerTask = context.new RspTimeoutTask();
                        context.mRspTimer.schedule(timeoutTask, context.mRspTimeoutMs);
                        managerLogger.d("LorvevelAncMgr", "Rsp Timer started with timeout(ms): " + context.mRspTimeoutMs);
                    }
                } catch (Exception ex) {
                    managerLogger.e(ex);
                } finally {
                    // This check stops an unlock when the lock was never acquired.
                    if (lock.isHeldByCurrentThread()) {
                        lock.unlock();
                    }
                }
            }
            return commandPacket2.getRaw((byte) 0);
        }
        logger.d(name, "getData(): cmd is null");
        return null;
    }

    @Override
    public final String getLockerKey() {
        return "LorvevelANC";
    }

    @Override
    public final Priority getPriority() {
        return this.priority;
    }

    @Override
    public final String getSimpleName() {
        return name;
    }

    @Override
    public final void handleResp(int type2, byte[] data, int pktLen) {
        AncLogHelper.logHexBytes("", data, new StringBuilder("Rx packet: "), logger, name);
        // Packets for another command or response type are ignored entirely, and all state stays
        // as it was.
        if (type2 == cmdId && pktLen == respType) {
            respSuccess = false;
            if(relayMode){
                // relayed response: the inner packet starts after 8 bytes
                data = Arrays.copyOfRange(data, 8 , data.length);
                pktLen = data[1];
                type2 = ByteUtil.readRespId(data);

                if (pktLen == relayRespType && type2 == relayCmdId) {
                    statusCode = ByteUtil.readStatus(type2, data);
                } else {
                    return;
                }
            }else{
                // Commands 0x900 and 0x901 carry their status at byte 8; every other command
                // carries it at byte 6.
                if (type2 == 0x900 || type2 == 0x901) {
                    statusCode = data[8];
                } else {
                    statusCode = data[6];
                }
            }


            parseResponse(type2, data, statusCode, pktLen);
            // Runs after parseResponse, so a subclass that rewrites statusCode decides the
            // outcome: -1 gives false and 0 gives true.
            if (statusCode == 0) {
                respSuccess = true;
            } else {
                respSuccess = false;
            }

            AncLogHelper.logInt(new StringBuilder("mStatusCode ="), statusCode, logger, name);
            AncLogHelper.logBoolean(new StringBuilder("mIsRespSuccess ="), respSuccess, logger, name);
        }
    }

    @Override
    public boolean isExpectedResp(int cmdId, int respType, byte[] data){

        try{
            // In relay mode only the unwrapped inner packet is compared, and packets under 9 bytes
            // are rejected.
            if(relayMode == true){
                if (data.length < 9) return false;
                byte[] tmp = Arrays.copyOfRange(data, 8, data.length);
                byte pktLen = tmp[1];
                int type2 = ByteUtil.readRespId(tmp);
                if ((pktLen == relayRespType) && (type2 == relayCmdId)){
                    return true;
                }
            }
            else{
                if((respType == this.respType) && (cmdId == this.cmdId)){
                    return true;
                }
            }
            return false;
        }
        catch(Exception ex){
            logger.e(ex);
            return false;
        }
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
    public final void start() {
        buildCommand();
        this.initQueueSize = cmdQueue.size();
        logger.d(name, "mInitQueueSize: " + initQueueSize);
        if (cmdQueue.size() != 0) {

            // Two or more packets cause four registrations with the host, a single packet causes
            // one, and an empty queue causes none.
            if(cmdQueue.size() >= 2){

                int prePollSize = 4;

                logger.d(name, " PrePollSize = " + prePollSize);
                 for (int i = 0; i < prePollSize; i++) {
                     pollCommandQueue();
                 }
            }
            else{
                pollCommandQueue();
            }
        }
    }
}
