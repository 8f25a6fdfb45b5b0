package app.mmi.command;

import android.os.Handler;
import android.os.Looper;

import app.fota.data.FirmwareVersion;
import app.host.TxScheduler;
import app.mmi3.MmiManager;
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

/**
 * Base of the stages app.mmi3.MmiManager runs. A stage queues its packets in buildRequest (and
 * keeps each under stageName in pendingPackets); the host's scheduler pulls them through getData,
 * which starts the manager's response timer. A response that matches commandId and moduleId (for
 * a relayed stage: the partner's response after 8 bytes, matching sendCommandId and
 * expectedModuleId) goes to onResponse with its status byte, which is also the stage's result
 * unless onResponse sets another.
 */
public abstract class BaseStage implements CommandStage, TxScheduler.TxData {

    /**
     * The agent's audio channel as last read: true when it is the right channel.
     */
    public static boolean audioChannelFlag;
    /**
     * Whether the key actions being read belong to the partner.
     */
    public static boolean isPartner;
    /**
     * Passed on to the key-action store when it writes key actions.
     */
    public static boolean verbose;

    public String stageName;
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    public final MmiManager manager;
    public final ListenerManager listenerManager;
    public final ConcurrentLinkedQueue<CommandPacket> requestQueue = new ConcurrentLinkedQueue<>();
    public final LinkedHashMap<String, CommandPacket> pendingPackets = new LinkedHashMap<>();

    /**
     * Id and type of the response this stage waits for.
     */
    public int commandId;
    public byte moduleId = 0x5B;
    /**
     * For a relayed stage: id and type of the partner's response inside the relay notification.
     */
    public boolean relay;
    public int sendCommandId;
    public byte expectedModuleId = 0x5B;

    public boolean done;
    public int result = -1;
    public boolean partnerFlag;
    /**
     * At 0, doRetry already returns false on its first call.
     */
    public int retryLimit = 0;
    public int retryCount = 0;
    public boolean stopOnFail;
    /**
     * Set by some stages (IR on/off, the NV and relay requests); the base does not read it.
     */
    public boolean skipSend;
    public int initQueueSize;
    public volatile boolean waitingResp;
    public volatile boolean respSuccess;

    public BaseStage(MmiManager manager) {
        this.manager = manager;
        this.listenerManager = manager.mmiController;
        this.stageName = getClass().getSimpleName();
    }

    public abstract void buildRequest();

    public abstract void onResponse(int id, byte[] packet, byte status, int type);

    /**
     * Wraps a command for the partner earbud. Without a known partner the destination is 6 / -1.
     */
    public final DataPacket toDataPacket(CommandPacket packet) {
        FirmwareVersion dst = manager.partnerDevice;
        if (dst == null) {
            dst = new FirmwareVersion();
            dst.majorVersion = 6;
            dst.minorVersion = -1;
        }
        return new DataPacket(dst, packet);
    }

    /**
     * Reads an NV key under commandId: the key and the largest length wanted (1000).
     */
    public final CommandPacket createPacket(byte[] key) {
        byte[] size = ByteUtil.shortToBytes((short) 1000);
        return new CommandPacket((byte) 0x5A, commandId, new byte[]{key[0], key[1], size[0], size[1]});
    }

    public final void submit() {
        manager.hostLink.setDataCallback(this);
    }

    @Override
    public void start() {
        buildRequest();
        initQueueSize = requestQueue.size();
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
        CommandPacket packet = requestQueue.poll();
        if (packet == null) {
            logger.d(stageName, "getData(): cmd is null");
            return null;
        }
        if (packet.isNeedResp()) {
            waitingResp = true;
            synchronized (manager.timerLock) {
                manager.cancelTimers();
                manager.timeoutTimer = new Timer();
                manager.timeoutTask = manager.new RspTimeoutTask();
                manager.timeoutTimer.schedule(manager.timeoutTask, manager.responseTimeoutMs);
            }
        }
        return packet.getRaw((byte) 0);
    }

    @Override
    public boolean isExpectedResp(int id, int type, byte[] packet) {
        if (!relay) {
            return type == moduleId && id == commandId;
        }
        if (packet.length < 14) {
            return false;
        }
        byte[] inner = Arrays.copyOfRange(packet, 8, packet.length);
        return inner[1] == expectedModuleId && ByteUtil.readRespId(inner) == sendCommandId;
    }

    @Override
    public final void handleResp(int id, byte[] packet, int type) {
        AncLogHelper.logHexBytes("", packet, new StringBuilder("Rx packet: "), logger, stageName);
        respSuccess = false;
        if (relay) {
            if (packet.length < 14) {
                return;
            }
            packet = Arrays.copyOfRange(packet, 8, packet.length);
            type = packet[1];
            id = ByteUtil.readRespId(packet);
            if (type != expectedModuleId || id != sendCommandId) {
                return;
            }
        } else if (packet.length < 7) {
            return;
        }
        waitingResp = false;
        byte status = ByteUtil.readStatus(id, packet);
        result = status;
        onResponse(id, packet, status, type);
        respSuccess = result == 0;
        AncLogHelper.logBoolean(new StringBuilder("mIsRespSuccess ="), respSuccess, logger, stageName);
    }

    @Override
    public final boolean doRetry() {
        if (++retryCount > retryLimit) {
            return false;
        }
        if (requestQueue.isEmpty()) {
            buildRequest();
        }
        logger.d(stageName, "start to retry");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!requestQueue.isEmpty()) {
                submit();
            }
        });
        return true;
    }

    @Override
    public final boolean isRespStatusSuccess() {
        return respSuccess;
    }

    @Override
    public final boolean isStopWhenFail() {
        return stopOnFail;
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
        return "LorvevelMMI";
    }

    @Override
    public final Priority getPriority() {
        return Priority.High;
    }
}
