package app.fota;

import android.content.Context;
import android.os.Handler;

import com.lorvevel.liblogger.LorvevelLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.fota.flash.FlashWriteTask;
import app.fota.flash.ImageVerifyTask;
import app.fota.stage.CancelStage;
import app.fota.stage.CheckIntegrityStage;
import app.fota.stage.StartStage;
import app.fota.stage.WriteStateStage;
import app.host.AbstractHost;
import app.host.HostDataListener;
import app.host.HostStateListener;
import app.host.TxScheduler;
import app.partition.PartitionDescriptor;
import app.task.FotaTask;
import command.FotaCommand;
import command.FotaResult;
import command.base.BaseCommand;
import config.ChannelConfig;
import device.DeviceRole2;
import device.command.FotaCommandTask;
import lorvevel.linker.LorvevelLinker;

/**
 * Base of the 155x update manager (written from its callers): a queue of command tasks run one
 * after the other over the device's host. A response goes to the running task; once the task has
 * all its answers the next one starts, a task that fails ends the update with its result, and a
 * task whose response does not come in time is sent again up to BaseCommand.retryCount times.
 */
public abstract class Device {

    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    public final String tag;
    public final LorvevelLinker linker;
    public final Context context;
    public String address;
    /**
     * The host the manager connected itself; null when the device was connected already, and the
     * linker's host for the address is used.
     */
    public AbstractHost connection;

    /**
     * The FotaListeners; devices is the same map, typed.
     */
    public final ListenerDispatcher listenerDispatcher = new ListenerDispatcher(1);
    @SuppressWarnings("unchecked")
    public final ConcurrentHashMap<Object, FotaListener> devices = (ConcurrentHashMap) listenerDispatcher.listeners;
    public final Device reporter = this;

    public final ChannelConfig config = new ChannelConfig();
    public ChannelConfig channelConfig = new ChannelConfig();
    public int channel;

    public final ConcurrentLinkedQueue<FotaTask> taskQueue = new ConcurrentLinkedQueue<>();
    public FotaTask currentTask;

    public boolean twsMode;
    public boolean active;
    public boolean completed;
    public boolean isStopped;
    public boolean isFinished;
    public boolean skipBattery;
    public boolean committing;
    public boolean rhoInProgress;
    public boolean cancelled;
    public boolean flashAllowed = true;
    public boolean partner_enabled;
    public boolean background;
    public int batteryThreshold = 50;
    public int maxRetries = 3;
    public int rhoCount;
    public DeviceRole2 actingRole = DeviceRole2.AGENT;

    /**
     * What the query tasks found: the partition and its length on each side, the versions, and
     * the integrity option the check sends.
     */
    public PartitionDescriptor otaInfo = new PartitionDescriptor();
    public int firstLimit;
    public int secondLimit;
    public byte integrityFlag;
    public String agentVersion;
    public String partnerVersion;

    /**
     * The image of a single device, or the two images of a pair; swapped when the left stream is
     * the agent's.
     */
    public InputStream binStream;
    public InputStream leftStream;
    public InputStream rightStream;
    public boolean swapped;

    public final Handler handler;
    private final Object disconnectLock = new Object();
    private boolean disconnected;

    public final HostStateListener hostListener = new HostStateListener() {
        @Override
        public void onHostWaitingConnectable() {
        }

        @Override
        public void onHostInitialized() {
            logger.d(tag, "onHostInitialized");
            if (updating()) {
                queryAfterConnected2();
            }
        }

        @Override
        public void onHostConnected() {
            synchronized (disconnectLock) {
                disconnected = false;
            }
        }

        @Override
        public void onHostDisconnected() {
            logger.d(tag, "onHostDisconnected");
            synchronized (disconnectLock) {
                disconnected = true;
                disconnectLock.notifyAll();
            }
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onHostError(int errorCode) {
            logger.e(tag, "onHostError: " + errorCode);
        }
    };

    public final HostDataListener dataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            return onPacket(packet);
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData txData) {
        }
    };

    protected Device(String address, LorvevelLinker linker) {
        this(address, linker, "LorvevelFotaMgrEx");
    }

    /**
     * tag names the manager in the log and is the key of its listeners on the host.
     */
    protected Device(String address, LorvevelLinker linker, String tag) {
        this.address = address;
        this.tag = tag;
        this.linker = linker;
        this.context = linker.context;
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * Whether an update runs, so that a host coming up is queried.
     */
    protected boolean updating() {
        return active;
    }

    public void addListener(String name, FotaListener listener) {
        listenerDispatcher.listeners.put(name, listener);
    }

    /**
     * Runs when the host is ready; the manager queues its query there.
     */
    public void queryAfterConnected2() {
    }

    /**
     * Sees every packet before the running task does.
     */
    public void onResponse(int raceType, int raceId, byte[] packet) {
    }

    /**
     * Told after each answered packet of the running task: done of total.
     */
    public void reportProgress(DeviceRole2 role, FotaTask task, int done, int total) {
    }

    /**
     * Ends the update with a result and tells the FotaListeners.
     */
    public void report(FotaCommand command, FotaResult result) {
        logger.d(tag, "report: " + command + ", " + result);
        stopQueue();
        active = false;
        listenerDispatcher.notifyListenerError(command, result);
    }

    /**
     * A task failed: its result ends the update.
     */
    public void onTaskFailed(BaseCommand task) {
        FotaCommand command = task.type != null ? task.type : task.command != null ? task.command : FotaCommand.None;
        report(command, task.result != null ? task.result : FotaResult.ERROR_STATUS);
    }

    /**
     * Clears the per-run state: stop flags and the running task's timers.
     */
    public void resetState() {
        handler.removeCallbacksAndMessages(null);
        isStopped = false;
    }

    /**
     * Drops every pending timer and retry.
     */
    public void cancelPending() {
        handler.removeCallbacksAndMessages(null);
    }

    public void abortCommit() {
        committing = false;
        BaseCommand.isCommitting = false;
    }

    /**
     * Empties the queue for a new run.
     */
    public void prepareQueue() {
        taskQueue.clear();
        currentTask = null;
    }

    public void clearQueue() {
        prepareQueue();
    }

    public final void stopQueue() {
        handler.removeCallbacksAndMessages(null);
        if (currentTask != null) {
            currentTask.stop();
        }
        taskQueue.clear();
        currentTask = null;
    }

    /**
     * Starts the next queued task; an empty queue completes the run.
     */
    public void runQueue() {
        attach();
        currentTask = taskQueue.poll();
        if (currentTask == null) {
            logger.d(tag, "all tasks done");
            completed = true;
            return;
        }
        logger.d(tag, "start " + currentTask.getClass().getSimpleName());
        currentTask.start();
    }

    /**
     * After a cancel: the device is told to cancel its update.
     */
    public void finishCancel() {
        prepareQueue();
        taskQueue.offer(new CancelStage(this, twsMode));
        runQueue();
    }

    /**
     * Writes the agent's and the partner's images of a pair: each side's blocks are erased and
     * written, the agent checks the images and both sides mark them written.
     */
    public void flashImages(String agentPath, String partnerPath, ChannelConfig settings) {
        logger.d(tag, "flashImages: " + agentPath + ", " + partnerPath);
        channelConfig = settings;
        BaseCommand.defaultTimeout = settings.timeout;
        BaseCommand.retryCount = settings.retryCount;
        leftStream = null;
        try {
            leftStream = new FileInputStream(new File(agentPath));
            rightStream = new FileInputStream(new File(partnerPath));
        } catch (FileNotFoundException e) {
            logger.e(e);
            if (leftStream != null) {
                try {
                    leftStream.close();
                } catch (IOException ignored) {
                }
                leftStream = null;
            }
            report(FotaCommand.None, FotaResult.FOTA_BIN_FILE_NOT_FOUND);
            return;
        }
        binStream = null;
        swapped = true;
        prepareQueue();
        taskQueue.offer(new StartStage(this, true));
        taskQueue.offer(new FotaCommandTask(this, 1));
        taskQueue.offer(new FlashWriteTask(this));
        taskQueue.offer(new ImageVerifyTask(this));
        taskQueue.offer(new CheckIntegrityStage(this));
        taskQueue.offer(new WriteStateStage(this, 0x0311));
        taskQueue.offer(new FotaCommandTask(this, 3));
        runQueue();
    }

    /**
     * Waits up to ms for the host to disconnect, as a device does after a commit.
     */
    public void waitForDisconnect(int ms) {
        synchronized (disconnectLock) {
            if (disconnected) {
                return;
            }
            try {
                disconnectLock.wait(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public AbstractHost host() {
        return connection != null ? connection : linker.getHost(address);
    }

    /**
     * Listens to the device's host (once per tag).
     */
    public void attach() {
        AbstractHost host = host();
        if (host != null) {
            host.addStateListener(tag, hostListener);
            host.addDataListener(tag, dataListener);
        }
    }

    /**
     * Sends one packet of a task and starts its response timer.
     */
    public void send(final BaseCommand task, byte[] raw) {
        AbstractHost host = host();
        if (host == null) {
            logger.e(tag, "no host for " + address);
        } else {
            host.writePacket(raw);
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onTimeout(task);
            }
        }, task.timeout);
    }

    /**
     * No answer in time: the unanswered packets go again after retryDelay, until the retries are
     * used up.
     */
    public void onTimeout(final BaseCommand task) {
        if (task != currentTask) {
            return;
        }
        if (task.retries >= BaseCommand.retryCount) {
            logger.e(tag, task.name() + " timeout");
            task.result = FotaResult.RESPONSE_TIMEOUT;
            task.fotaResult = app.fota2.FotaResult.RESPONSE_TIMEOUT;
            onTaskFailed(task);
            return;
        }
        task.retries++;
        logger.d(tag, task.name() + " retry " + task.retries);
        task.requeue();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (task == currentTask) {
                    task.sendNext();
                }
            }
        }, BaseCommand.retryDelay);
    }

    /**
     * A packet from the device: to the running task, if it waits for it.
     */
    public boolean onPacket(byte[] packet) {
        if (packet == null || packet.length < 7) {
            return false;
        }
        int raceType = packet[1];
        int raceId = (packet[4] & 0xFF) | (packet[5] & 0xFF) << 8;
        onResponse(raceType, raceId, packet);
        FotaTask task = currentTask;
        if (!(task instanceof BaseCommand)) {
            return false;
        }
        BaseCommand command = (BaseCommand) task;
        if (!command.handlePacket(raceId, raceType, packet)) {
            return false;
        }
        onResponded(command);
        return true;
    }

    /**
     * After a response of the running task: it failed, completed (the tasks it names are dropped
     * and the next starts), or it sends its next packet.
     */
    public void onResponded(BaseCommand task) {
        if (task != currentTask) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        if (task.isStopped || task.isErrorOccurred()) {
            logger.d(tag, task.name() + " failed");
            onTaskFailed(task);
            return;
        }
        reportProgress(actingRole, task, task.doneCount(), Math.max(task.totalTasks, 1));
        if (task.isCompleted()) {
            logger.d(tag, task.name() + " completed");
            LinkedList<BaseCommand> skipped = task.subCommands.get(task.skipType);
            if (task.skipType != FotaTask.StageType.None && skipped != null) {
                taskQueue.removeAll(skipped);
            }
            runQueue();
        } else if (!task.sendNext()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onTimeout(task);
                }
            }, task.timeout);
        }
    }
}
