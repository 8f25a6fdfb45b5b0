package app.peq;

import app.fota.data.FirmwareVersion;
import app.host.TxScheduler;
import app.peq.data.PeqData;
import app.peq.manager.PeqListenerMgr;
import app.peq.manager.PeqManager;
import bytes.ByteUtil;
import com.lorvevel.liblogger.LorvevelLogger;
import packet.DataPacket;
import packet2.CommandPacket;
import priority.Priority;

import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the PEQ stages. reset builds the stage's packet (createPacket), wraps it for the
 * partner when relay is set, and hands it to the host's scheduler; the scheduler pulls the bytes
 * through getData, which starts the manager's response timer. onPacketReceived passes the
 * matching response to parsePayload, which sets completed or failed.
 */
public abstract class PeqCommand implements PeqStage, TxScheduler.TxData {

    public static final int RELAY_ID = 0x0D01;

    public final PeqManager peqManager;
    public final PeqListenerMgr listenerMgr;
    public final PeqData peqData;
    public final LorvevelLogger logger;
    public String tag;
    public int commandId;
    /**
     * Sent to the partner earbud through the agent; the response comes back as a 0x5D
     * notification of id 0x0D01 holding the partner's response after 8 bytes.
     */
    public boolean relay;
    public volatile boolean completed;
    public volatile boolean failed;
    public volatile boolean waitingResp;
    /**
     * At 0, doRetry already returns false on its first call unless a stage raises the limit.
     */
    public int maxRetry = 0;
    public int retryTimes = 0;
    public CommandPacket packet;

    public PeqCommand(PeqManager peqManager) {
        this.peqManager = peqManager;
        this.listenerMgr = peqManager.listenerMgr;
        this.peqData = peqManager.peqData;
        this.logger = peqManager.logger;
        this.tag = getClass().getSimpleName();
    }

    public abstract CommandPacket createPacket();

    /**
     * @param groupOpcode the response id
     * @param payload     the whole response packet (the partner's, for a relayed stage)
     * @param status      the status byte of the response
     * @param len         the packet length
     */
    public abstract void parsePayload(int groupOpcode, byte[] payload, byte status, int len);

    /**
     * Reads an NV key: the key and the largest length wanted (1000).
     */
    public final CommandPacket createReadPacket(byte[] key) {
        byte[] size = ByteUtil.shortToBytes((short) 1000);
        return new CommandPacket((byte) 0x5A, commandId, new byte[]{key[0], key[1], size[0], size[1]});
    }

    /**
     * Writes an NV key: the key, then the data.
     */
    public final CommandPacket createWritePacket(byte[] key, byte[] data) {
        byte[] payload = new byte[2 + (data == null ? 0 : data.length)];
        payload[0] = key[0];
        payload[1] = key[1];
        if (data != null) {
            System.arraycopy(data, 0, payload, 2, data.length);
        }
        return new CommandPacket((byte) 0x5A, commandId, payload);
    }

    @Override
    public void reset() {
        completed = false;
        failed = false;
        send();
    }

    public final void send() {
        CommandPacket built = createPacket();
        if (relay) {
            FirmwareVersion dst = peqData.partnerDst;
            if (dst == null) {
                dst = new FirmwareVersion();
                dst.majorVersion = 6;
                dst.minorVersion = -1;
            }
            built = new DataPacket(dst, built);
        }
        packet = built;
        logger.d(tag, "send: " + ByteUtil.toHexString("", built.getRaw((byte) 0)));
        peqManager.hostManager.setDataCallback(this);
    }

    @Override
    public final byte[] getData() {
        CommandPacket current = packet;
        if (current == null) {
            return null;
        }
        if (current.isNeedResp()) {
            waitingResp = true;
            ReentrantLock lock = peqManager.timerLock;
            try {
                if (lock.tryLock() || lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                    try {
                        if (peqManager.rspTimer != null) {
                            peqManager.rspTimer.cancel();
                        }
                        peqManager.rspTimer = new Timer();
                        peqManager.rspTimeoutTask = peqManager.new RspTimeoutTask();
                        peqManager.rspTimer.schedule(peqManager.rspTimeoutTask, peqManager.rspTimeoutMs);
                    } finally {
                        lock.unlock();
                    }
                }
            } catch (InterruptedException e) {
                logger.e(e);
            }
        }
        return current.getRaw((byte) 0);
    }

    @Override
    public final void onPacketReceived(int groupOpcode, int type, byte[] payload) {
        if (relay) {
            if (groupOpcode != RELAY_ID || type != 0x5D || payload.length < 14) {
                return;
            }
            payload = Arrays.copyOfRange(payload, 8, payload.length);
            type = payload[1];
            groupOpcode = ByteUtil.bytesToU16(payload[5], payload[4]);
        }
        if (groupOpcode != commandId || type != 0x5B || payload.length < 7) {
            return;
        }
        waitingResp = false;
        parsePayload(groupOpcode, payload, payload[6], payload.length);
    }

    /**
     * A stage is ready for the manager's retry or error handling once its response failed.
     */
    @Override
    public final boolean isReady() {
        return failed;
    }

    @Override
    public final boolean isWaitingResp() {
        return waitingResp;
    }

    @Override
    public final boolean isCompleted() {
        return completed;
    }

    @Override
    public final boolean doRetry() {
        if (++retryTimes > maxRetry) {
            return false;
        }
        logger.d(tag, "start to retry");
        reset();
        return true;
    }

    @Override
    public final String getSimpleName() {
        return tag;
    }

    @Override
    public final Priority getPriority() {
        return Priority.High;
    }

    @Override
    public final String getLockerKey() {
        return "LorvevelPEQ";
    }
}
