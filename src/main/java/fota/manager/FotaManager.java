package fota.manager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.config.DeviceConfig;
import app.config.HostConfig;
import app.device.command.BatteryCommand;
import app.device.command.ControlCommand;
import app.device.command.EraseFlashPartitionCommand;
import app.device.command.FotaCommand;
import app.device.command.QueryPartitionCommand;
import app.device.command.WriteStateCommand;
import app.fota.Device;
import app.fota.data.FirmwareVersion;
import app.fota2.FotaFrame;
import app.fota2.FotaOpcode;
import app.fota2.FotaPacket;
import app.fota2.FotaResult;
import app.host.AbstractHost;
import app.host.HostDataListener;
import app.host.HostStateListener;
import app.partition.ByteHolder;
import app.partition.ComparePartitionRelay;
import app.task.FotaTask;
import bytes.ByteUtil;
import command.base.BaseCommand;
import commands.FinalizeCommand;
import commands.WriteFlashCommand;
import config.DualFotaConfig;
import device.DeviceRole2;
import lorvevel.linker.LorvevelLinker;
import lorvevel.listeners.ListenerManager;
import relay.PartitionReadCommand;
import relay.PartitionWriteCommand;

/**
 * Base of the 1562 update manager (written from its callers): the command queue of app.fota.Device
 * with what the 1562 commands read and fill in. An update writes one image into the partition the
 * device reports for it: the agent's directly, the partner's through relay commands. Errors go to
 * the FotaActionListeners as onError; the end of each queue as onComplete.
 */
public abstract class FotaManager extends Device {

    /**
     * The FotaActionListeners.
     */
    public final ListenerManager listenerManager = new ListenerManager(1);
    public final ConcurrentLinkedQueue<FotaTask> commandQueue = taskQueue;
    public final HostStateListener stateListener = hostListener;
    public final HostDataListener dataCallback = dataListener;
    public AbstractHost host;

    public final HostConfig hostConfig = new HostConfig();
    public final DeviceConfig deviceConfig = new DeviceConfig();
    public final DualFotaConfig settings = new DualFotaConfig();

    public boolean isFotaRunning;
    public boolean dualMode;
    public boolean rightSide;
    public boolean restartPending;
    /**
     * The update has a file-system image after the firmware; pendingReset makes a finished query
     * end the update instead of starting it again.
     */
    public boolean fileSystemFlow;
    public boolean pendingReset;
    public boolean isBatteryEnough = true;
    public boolean sameAddress;
    public DeviceRole2 currentRole = DeviceRole2.AGENT;
    public DeviceRole2 lastRole = DeviceRole2.AGENT;

    /**
     * What the queries found: each side's update state, the version and partition names, the
     * partner's relay destination and the audio channel.
     */
    public int agentFotaState;
    public int partnerFotaState;
    public String agentState;
    public String partnerState;
    public String partitionName;
    public String partitionAddr;
    public String agentFsVersion;
    public String partnerFsVersion;
    public byte opcode;
    public final FotaPacket mDualPacket = new FotaPacket();
    public final FwInfo fwInfo = new FwInfo();
    public FirmwareVersion partnerInfo;
    public int audioChannel = -1;
    public boolean isSecondChannel;

    /**
     * The images of the update: the agent's (or the only one) and the partner's; kind 2 is a
     * file-system image.
     */
    public byte[] image;
    public byte[] partnerImage;
    public int imageKind;
    public long fileLength;
    public int fotaFileSystemInputStreamSize;
    public final ArrayList<BaseCommand.PendingEntry> partnerEntries = new ArrayList<>();

    public static final class FwInfo {
        public String version;
    }

    protected FotaManager(String address, LorvevelLinker linker) {
        super(address, linker, "AirohaFotaMgrEx1562");
    }

    @Override
    protected boolean updating() {
        return isFotaRunning;
    }

    public void addFotaListener(String name, FotaActionListener listener) {
        listenerManager.listeners.put(name, listener);
    }

    @Override
    public void queryAfterConnected2() {
        if (dualMode) {
            queryDual();
        } else {
            querySingle();
        }
    }

    /**
     * The agent's update partition, version and update state; the state decides what follows
     * (handleQueriedStates2).
     */
    public void querySingle() {
        logger.d(tag, "querySingleFotaInfo");
        prepareQueue();
        byte[] option = {(byte) 0xFF};
        commandQueue.offer(new QueryPartitionCommand(this, new ByteHolder[]{new ByteHolder((byte) 0)}, 0));
        commandQueue.offer(new FotaCommand(1, this, option));
        commandQueue.offer(new FotaCommand(2, this, option));
        startExecution();
    }

    /**
     * The same for both sides: the partner is reached through the relay destination found first.
     */
    public void queryDual() {
        logger.d(tag, "queryDualFotaInfo");
        prepareQueue();
        byte[] option = {(byte) 0xFF};
        commandQueue.offer(new ControlCommand(this, 3));
        commandQueue.offer(new QueryPartitionCommand(this, new ByteHolder[]{new ByteHolder((byte) 0)}, 0));
        commandQueue.offer(new FotaCommand(1, this, option));
        commandQueue.offer(new FotaCommand(5, this, option));
        commandQueue.offer(new FotaCommand(2, this, option));
        commandQueue.offer(new FotaCommand(6, this, option));
        startExecution();
    }

    public void startExecution() {
        if (host == null) {
            host = host();
        }
        runQueue();
    }

    /**
     * Once the queue is done, the listeners hear onComplete.
     */
    @Override
    public void runQueue() {
        super.runQueue();
        if (currentTask == null) {
            for (FotaActionListener listener : (Collection<FotaActionListener>) listenerManager.listeners.values()) {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }
    }

    @Override
    public void onTaskFailed(BaseCommand task) {
        FotaOpcode op = task.fotaOpcode != null ? task.fotaOpcode : task.opcode != null ? task.opcode : FotaOpcode.Unknown;
        FotaResult result = task.fotaResult != null ? task.fotaResult : FotaResult.ERROR_STATUS;
        logger.d(tag, "failed: " + task.name() + ", " + result);
        stopQueue();
        isFotaRunning = false;
        listenerManager.notifyAppListenerError(op, result);
    }

    /**
     * Reads an image: kind 2 is a file-system image, any other a firmware image. False (and the
     * error told) when it can't be read.
     */
    public boolean prepareFirmware(String path, int kind) {
        byte[] bytes;
        try (InputStream in = new FileInputStream(new File(path))) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            logger.e(e);
            listenerManager.notifyAppListenerError(FotaOpcode.None, FotaResult.FOTA_BIN_FILE_NOT_FOUND);
            return false;
        }
        image = bytes;
        imageKind = kind;
        fileLength = bytes.length;
        if (kind == 2) {
            fotaFileSystemInputStreamSize = bytes.length;
        }
        BaseCommand.pendingEntries.clear();
        return true;
    }

    public InputStream getFileStream() {
        return new ByteArrayInputStream(image);
    }

    /**
     * The blocks of the prepared image at the address of the partition the device reported,
     * every block to be erased and written.
     */
    public void loadEntries() {
        if (image == null || BaseCommand.partitionDescriptors.length == 0) {
            return;
        }
        int address = (int) ByteUtil.readUInt32(BaseCommand.partitionDescriptors[0].address);
        try {
            BaseCommand.pendingEntries.addAll(BaseCommand.blocksOf(new ByteArrayInputStream(image), address));
            if (partnerImage != null) {
                partnerEntries.clear();
                partnerEntries.addAll(BaseCommand.blocksOf(new ByteArrayInputStream(partnerImage), address));
            }
        } catch (IOException e) {
            logger.e(e);
        }
        BaseCommand.partCounts[DeviceRole2.AGENT.getId()] = BaseCommand.pendingEntries.size();
        BaseCommand.partCounts[DeviceRole2.PARTNER.getId()] = partnerEntries.size();
    }

    /**
     * The agent's part of an update: battery, the partition of the image, the start of the
     * transaction, then (for a firmware image) erase, write and the written state.
     */
    public void setupAgent() {
        commandQueue.offer(new BatteryCommand(this, 0));
        if (imageKind != 2) {
            commandQueue.offer(new QueryPartitionCommand(this, new ByteHolder[]{new ByteHolder((byte) 0)}, 0));
            commandQueue.offer(new ControlCommand(this, 1));
            commandQueue.offer(new EraseFlashPartitionCommand(this));
            commandQueue.offer(new WriteFlashCommand(this));
            commandQueue.offer(new FinalizeCommand(this));
        }
    }

    /**
     * The agent's file-system image: its partition (the size check), erase and write.
     */
    public void setupAgentFileSystem() {
        commandQueue.offer(new QueryPartitionCommand(this, new ByteHolder[]{new ByteHolder((byte) 1)}, 0));
        commandQueue.offer(new ControlCommand(this, 1));
        commandQueue.offer(new EraseFlashPartitionCommand(this));
        commandQueue.offer(new WriteFlashCommand(this));
    }

    /**
     * The partner's part: its relay destination, battery and partition, and the start of its
     * transaction.
     */
    public void setupPartner() {
        commandQueue.offer(new ControlCommand(this, 3));
        commandQueue.offer(new BatteryCommand(this, 2));
        commandQueue.offer(new QueryPartitionCommand(this, new ByteHolder[]{new ByteHolder((byte) 0)}, 1));
        commandQueue.offer(new ControlCommand(this, 4));
    }

    /**
     * The partner's firmware image: erase and write through the relay, then its written state.
     */
    public void setupPartnerFlash() {
        commandQueue.offer(new PartitionReadCommand(this));
        commandQueue.offer(new PartitionWriteCommand(this));
        commandQueue.offer(new WriteStateCommand(this, 529, 3));
    }

    /**
     * The partner's file-system image: erase and write through the relay, then the compare of
     * its digest with the file's.
     */
    public void setupPartnerFileSystem() {
        commandQueue.offer(new PartitionReadCommand(this));
        commandQueue.offer(new PartitionWriteCommand(this));
        commandQueue.offer(new ComparePartitionRelay(this));
    }

    public void setCommitFlag(boolean committing) {
        BaseCommand.isCommitting = committing;
    }

    /**
     * Both sides' images: the agent's first, the partner's second; the states both write (0x0311)
     * are then queried, which ends the transfer.
     */
    public void startDualFota(String agentPath, String partnerPath, HostConfig config) {
        logger.d(tag, "startDualFota");
        BaseCommand.retryCount = config.retryCount;
        dualMode = true;
        if (!prepareFirmware(partnerPath, 1)) {
            return;
        }
        byte[] partner = image;
        if (!prepareFirmware(agentPath, 0)) {
            return;
        }
        partnerImage = partner;
        resetState();
        BaseCommand.stepIndex = 0;
        prepareQueue();
        setupAgent();
        setupPartner();
        setupPartnerFlash();
        commandQueue.offer(new WriteStateCommand(this, 785, 1));
        commandQueue.offer(new WriteStateCommand(this, 785, 3));
        byte[] option = {(byte) 0xFF};
        commandQueue.offer(new FotaCommand(2, this, option));
        commandQueue.offer(new FotaCommand(6, this, option));
        startExecution();
    }

    /**
     * What to do for a queried state; the manager decides.
     */
    public void handleQueriedStates2(int state) {
    }

    /**
     * Tells the listeners a side's state and partition.
     */
    public void reportPartitionState(String state, String partition) {
        FotaFrame frame = new FotaFrame();
        frame.opcode = opcode;
        frame.filePath = state;
        frame.partitionName = partition;
        for (FotaActionListener listener : (Collection<FotaActionListener>) listenerManager.listeners.values()) {
            if (listener != null) {
                listener.onQueryResult(frame);
            }
        }
    }

    /**
     * The audio channel read (byte 9 of the response; 2 is the second channel): on the agent it
     * also tells which side the agent is.
     */
    public void parseChannelInfo(byte[] packet, boolean agent) {
        audioChannel = packet[9];
        isSecondChannel = audioChannel == 2;
        if (agent) {
            rightSide = isSecondChannel;
        }
    }

    public void setSameAddress(boolean same) {
        sameAddress = same;
    }
}
