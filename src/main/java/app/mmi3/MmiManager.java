/*
 * Runs device command stages one at a time over a host link and routes unsolicited device packets
 * to listeners. Stages are offered to stageQueue, and the start methods poll one into
 * currentStage. The host data listener matches each reply against currentStage, then retries it,
 * stops the whole queue or starts the next stage; RspTimeoutTask makes the same choice when no
 * reply arrives. stageQueue also serves as the lock for currentStage on these paths, and timerLock
 * guards the timeout fields. Packets that are not replies go to handleStatusNotify, or to
 * handlePartnerList while no stage runs.
 */
package app.mmi3;

import com.lorvevel.liblogger.LorvevelLogger;

import device.DeviceRole2;
import app.fota.data.FirmwareVersion;
import app.host.AbstractHost;
import app.host.HostDataListener;
import app.host.HostStateListener;
import app.host.TxScheduler;
import lorvevel.listeners.ListenerManager;
import mmi.LorvevelMmiManager;
import lorvevel.listeners.AncLogHelper;
import app.mmi.command.BaseDeviceControl;
import app.mmi.command.CommandStage;
import app.mmi.command.FwInfoCommand;
import app.mmi.command.FwInfoRelayCommand;
import app.mmi.command.MmiStageMiscRequest;
import app.mmi.command.MmiStageNvRequest;
import app.mmi.command.MmiStageRelayRequest;
import app.mmi.command.SetKeyActionToRamCommand;
import app.mmi.command.SetKeyActionToRamRelayCommand;
import app.transport.Transport;
import bytes.ByteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class MmiManager implements LorvevelMmiManager {
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Receives every listener notification this class sends: replies, timeouts, stops, notify data
     * and the partner flag.
     */
    public final ListenerManager mmiController;
    public final AbstractHost hostLink;
    /**
     * Set back to 2000 whenever a stage stops after a failure and whenever RspTimeoutTask runs.
     */
    public int responseTimeoutMs = 2000;
    /**
     * When true, a stage that fails or times out without retrying clears the whole queue, whatever
     * its own isStopWhenFail returns.
     */
    public boolean stopOnFail = false;
    /**
     * Also the monitor that guards currentStage in the data listener, RspTimeoutTask and the start
     * methods, so a reply and a timeout cannot both advance the same stage.
     */
    public final ConcurrentLinkedQueue<CommandStage> stageQueue = new ConcurrentLinkedQueue<>();
    /**
     * The stage in progress; null means idle, and only then do the start methods poll a new stage.
     */
    public CommandStage currentStage;
    /**
     * Cancelled and cleared together with timeoutTask by cancelTimers, under timerLock.
     */
    public Timer timeoutTimer;
    public RspTimeoutTask timeoutTask;
    /**
     * First entry with major byte 5 from the last partner list, or null when that list had none.
     */
    public FirmwareVersion partnerDevice;
    public final Object timerLock = new Object();

    /**
     * Returns true and hands the packet to a worker thread when it is a status or data notify, and
     * false otherwise. A status notify has at least 10 bytes, byte 1 equal to 92 or 93, msgId 2305
     * and byte 8 equal to 0. A data notify has at least 9 bytes, byte 1 equal to 93 and msgId
     * 11398. A packet with type 93 and msgId 2305 but a nonzero byte 8 matches neither and returns
     * false.
     */
    public static boolean handleStatusNotify(MmiManager manager, int msgId, byte[] packet) {
        LorvevelLogger logger = manager.logger;
        if (packet.length >= 10 && (packet[1] == 92 || packet[1] == 93) && msgId == 2305 && packet[8] == 0) {
            AncLogHelper.logHexBytes("", packet,
                    AncLogHelper.logAndStartBuilder(logger, "LorvevelMmiMgr", "Get notify for status update from device.", "notify packet = "),
                    logger, "LorvevelMmiMgr");
            // Module id is little-endian in bytes 6 and 7: byte 6 = 0x34 and byte 7 = 0x12 give
            // 0x1234 (4660).
            int moduleId = (((packet[7] & 0xFF) << 8) + (packet[6] & 0xFF));
            // The caller holds the stageQueue lock, so running the task on its own thread notifies
            // listeners outside that lock, and packet handling returns at once.
            new Thread(new NotifyStatusTask(moduleId, manager, packet)).start();
            return true;
        } else if (packet.length < 9 || packet[1] != 93 || msgId != 11398) {
            return false;
        } else {
            AncLogHelper.logHexBytes("", packet,
                    AncLogHelper.logAndStartBuilder(logger, "LorvevelMmiMgr", "Get notify for status update from device.", "notify packet = "),
                    logger, "LorvevelMmiMgr");
            int moduleId = (((packet[7] & 0xFF) << 8) + (packet[6] & 0xFF));
            new Thread(new NotifyDataTask(moduleId, manager, packet)).start();
            return true;
        }
    }

    /**
     * Only acts on msgId 3328, and the data listener calls it only while no stage is running.
     * Every such call overwrites partnerDevice and reports the result through notifyFlagChanged.
     */
    public static void handlePartnerList(MmiManager manager, int msgId, byte[] packet) {
        if (msgId == 3328) {
            // The payload is a list of two-byte entries starting at offset 6
            List<FirmwareVersion> versions = new ArrayList<>();
            // The bound length - 1 keeps i + 1 in range. An 11-byte packet gives entries at bytes
            // 6-7 and 8-9 and drops byte 10; a packet under 8 bytes gives no entries, so the
            // partner becomes null.
            for (int i = 6; i < packet.length - 1; i += 2) {
                FirmwareVersion version = new FirmwareVersion();
                version.majorVersion = packet[i];
                version.minorVersion = packet[i + 1];
                versions.add(version);
            }

            // An entry whose first byte is 5 marks the partner
            FirmwareVersion found = null;
            // If several entries have major byte 5, the first one wins.
            for (FirmwareVersion v : versions) {
                if (v.majorVersion == 5) {
                    found = v;
                    break;
                }
            }

            if (found == null) {
                manager.logger.d("LorvevelMmiMgr", "partner not existing");
            }

            manager.partnerDevice = found;
            if (found != null) {
                manager.mmiController.notifyFlagChanged(true);
            } else {
                manager.mmiController.notifyFlagChanged(false);
            }
        }
    }

    /**
     * Both listeners are registered under the key "LorvevelMmiMgr", which destroy2 uses to remove
     * them.
     */
    public MmiManager(AbstractHost host) {
        ListenerManager notifier;
        HostDataListener dataListener;
        HostStateListener stateListener;
        // Handles each host packet in a fixed order: share-mode notify, then status or data
        // notify, then partner list while idle, then a reply for the current stage.
        dataListener = new HostDataListener() {
            @Override
            public boolean onHostPacketReceived(byte[] packet) {
                // Bytes 4 and 5 hold the msgId, so shorter packets are dropped before any field is
                // read.
                if (packet == null || packet.length < 6) {
                    return false;
                }
                // Held for the whole packet, so RspTimeoutTask and the start methods cannot change
                // currentStage partway through.
                synchronized (stageQueue) {
                    int msgId = ByteUtil.bytesToU16(packet[5], packet[4]);
                    byte packetType = packet[1];
                    boolean shareFlow = false;
                    // A share-mode notify has type 0x5D, msgId 0x1401 and at least 8 bytes. The
                    // mode at index 8 is forwarded only when byte 7 is 0 and a ninth byte exists.
                    // Either way the packet is never matched against the current stage.
                    if (packetType == (byte) 0x5D && msgId == 0x1401 && packet.length >= 8) {
                        logger.d("LorvevelMmiMgr", "isDeviceShareModeNotify");
                        if (packet[7] == 0 && packet.length >= 9) {
                            byte mode = packet[8];
                            mmiController.notifyShareModeState(mode);
                        }
                        shareFlow = true;
                    }
                    if (!shareFlow) {
                        // Notifies are checked first, so they are never taken as a stage reply.
                        if (handleStatusNotify(MmiManager.this, msgId, packet)) {
                            return true;
                        }
                        // With no stage running, a packet is only tried as a partner list, and
                        // handlePartnerList ignores it unless msgId is 3328.
                        if (currentStage == null) {
                            handlePartnerList(MmiManager.this, msgId, packet);
                            return false;
                        }
                        // A stage that is not waiting receives no packet, even a matching one.
                        if (!currentStage.isWaitingResp()) {
                            logger.d("LorvevelMmiMgr", "mIsWaitingResp == false");
                            return false;
                        }
                        CommandStage stage = currentStage;
                        if (stage == null) {
                            return true;
                        }
                        if (stage.isExpectedResp(msgId, packetType, packet)) {
                            // Timers are cancelled before the reply is handled, so the timeout
                            // cannot fire for a stage that has already answered.
                            cancelTimers();
                            currentStage.handleResp(msgId, packet, packetType);
                            if (currentStage.isRespStatusSuccess()) {
                                mmiController.notifyResponseSuccess(currentStage.getSimpleName());
                            } else {
                                // A retrying stage stays current, and the queue does not advance.
                                if (currentStage.doRetry()) {
                                    return true;
                                }
                                // Stopping on failure resets the timeout, empties the queue, tells
                                // listeners which stage stopped and sets the device name back to
                                // LorvevelMMI.
                                if (stopOnFail || currentStage.isStopWhenFail()) {
                                    logger.d("LorvevelMmiMgr", "stop when fail");
                                    responseTimeoutMs = 2000;
                                    String simpleName = currentStage.getSimpleName();
                                    // Cleared so that a later startStageQueue polls a new stage
                                    // instead of logging that one is still running.
                                    currentStage = null;
                                    synchronized (stageQueue) {
                                        if (stageQueue != null) {
                                            stageQueue.clear();
                                        }
                                    }
                                    mmiController.notifyStopped(simpleName);
                                    hostLink.setDeviceName("LorvevelMMI");
                                    return true;
                                }
                            }
                            // Reached after a success, or after a failure with neither a retry nor
                            // a stop. An empty queue ends the run and resets the device name.
                            currentStage = stageQueue.poll();
                            if (currentStage != null) {
                                logger.d("LorvevelMmiMgr", "mCurrentStage = " + currentStage.getSimpleName());
                                currentStage.start();
                            } else {
                                logger.d("LorvevelMmiMgr", "mCurrentStage == null");
                                hostLink.setDeviceName("LorvevelMMI");
                            }
                        } else {
                            // An unexpected packet leaves the stage waiting and its timeout
                            // running.
                            logger.d("LorvevelMmiMgr", "not the expected race ID or Type");
                            return false;
                        }
                        return true;
                    }
                }
                return true;
            }

            @Override
            public void onHostScheduleTimeout(TxScheduler.TxData txData) {
            }
        };
        stateListener = new HostStateListener() {
            @Override
            public void onHostDisconnected() {
                // On disconnect all queued work is dropped, including the current stage and its
                // timeout. The link is reopened only while hostLink.enabled is set.
                logger.d("LorvevelMmiMgr", "onHostDisconnected reopen flag: " + hostLink.enabled);
                try {
                    cancelTimers();
                    synchronized (stageQueue) {
                        stageQueue.clear();
                        currentStage = null;
                    }
                } catch (Exception ex) {
                    // Errors while clearing are only logged, so the reopen check below still runs.
                    logger.e(ex);
                }
                if (hostLink.enabled) {
                    hostLink.reopen();
                }
            }

            @Override
            public void onHostInitialized() {
                try {
                    // Clears the queue without taking the stageQueue lock, so any stage offered
                    // before initialization is discarded.
                    hostLink.setMode(Transport.Protocol.H4);
                    stageQueue.clear();
                    currentStage = null;
                } catch (Exception ex) {
                    logger.e(ex);
                }
            }

            @Override
            public void onHostConnected() {
                logger.d("LorvevelMmiMgr", "onHostConnected");
                hostLink.setMode(Transport.Protocol.H4);
                // The connected link goes on to set up its data channel (CheckReadyState), which
                // ends in onHostInitialized.
                hostLink.init();
            }

            @Override
            public void onHostWaitingConnectable() {
            }
            @Override
            public void onHostError(int errorCode) {

            }

        };
        notifier = new ListenerManager(4);
        mmiController = notifier;
        this.hostLink = host;
        host.addStateListener("LorvevelMmiMgr", stateListener);
        host.addDataListener("LorvevelMmiMgr", dataListener);
    }

    /**
     * Undoes the constructor's registration of both host listeners under the LorvevelMmiMgr key
     * and resets the device name. It also removes that key from the controller's listener map
     * while holding the controller's monitor.
     */
    public final void destroy2() {
        logger.d("LorvevelMmiMgr", "destroy()");
        if (hostLink != null) {
            hostLink.setDeviceName("LorvevelMMI");
            hostLink.removeStateListener("LorvevelMmiMgr");
            hostLink.removeDataListener("LorvevelMmiMgr");
        }
        synchronized (mmiController) {
            mmiController.listeners.remove("LorvevelMmiMgr");
        }
    }

    /**
     * A role byte equal to the AGENT id queues BaseDeviceControl; any other value queues
     * MmiStageMiscRequest with argument 2. The new stage waits behind any stage already running.
     */
    public final void queueDeviceStage(byte baseDeviceRole) {
        byte agentId = DeviceRole2.AGENT.getId();
        if (baseDeviceRole == agentId) {
            stageQueue.offer(new BaseDeviceControl(this));
        } else {
            stageQueue.offer(new MmiStageMiscRequest(this, 2));
        }
        startStageQueue();
    }

    /**
     * Queue order is run order. PARTNER gets only the two relay requests, AGENT only the two NV
     * requests, and any other role gets all four, with the NV requests first.
     */
    public final void queueRoleStages(DeviceRole2 role) {
        if (role != DeviceRole2.PARTNER) {
            stageQueue.offer(new MmiStageNvRequest(this, 0));
            stageQueue.offer(new MmiStageNvRequest(this, 1));
        }
        if (role != DeviceRole2.AGENT) {
            stageQueue.offer(new MmiStageRelayRequest(this, 1));
            stageQueue.offer(new MmiStageRelayRequest(this, 2));
        }
        startStageQueue();
    }

    /**
     * Uses the same role split as queueRoleStages: FwInfoCommand for any role except PARTNER, and
     * FwInfoRelayCommand for any role except AGENT.
     */
    public final void queueShareStages(DeviceRole2 role) {
        if (role != DeviceRole2.PARTNER) {
            stageQueue.offer(new FwInfoCommand(this, role, 0));
        }
        if (role != DeviceRole2.AGENT) {
            stageQueue.offer(new FwInfoRelayCommand(this, role));
        }
        startStageQueue();
    }

    public final void queueStatusStages(boolean includePartner) {
        // The relay key-action stage is queued after the local one, and only when includePartner
        // is true.
        stageQueue.offer(new SetKeyActionToRamCommand(this));
        if (includePartner) {
            stageQueue.offer(new SetKeyActionToRamRelayCommand(this));
        }
        startStageQueue();
    }

    /**
     * Starts the head of the queue only when no stage runs. Otherwise the new stages wait and are
     * polled one at a time as each reply or timeout ends the current stage. Locks this object
     * first, then stageQueue.
     */
    public final synchronized void startStageQueue() {
        logger.d("LorvevelMmiMgr", "startPollStageQueue");
        synchronized (stageQueue) {
            if (currentStage == null) {
                currentStage = stageQueue.poll();
                if (currentStage != null) {
                    currentStage.start();
                }
            } else {
                logger.d("LorvevelMmiMgr", "mCurrentStage != null");
            }
        }
    }

    /**
     * Does the same as startStageQueue, without the logging.
     */
    public final synchronized void startNextStage() {
        synchronized (stageQueue) {
            if (currentStage == null) {
                currentStage = stageQueue.poll();
                if (currentStage != null) {
                    currentStage.start();
                }
            }
        }
    }

    /**
     * Both fields are nulled after cancelling, so later calls do nothing. It is called both inside
     * the stageQueue lock and without it.
     */
    public final void cancelTimers() {
        synchronized (timerLock) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }
    }

    /**
     * On timeout, listeners are told and the current stage may retry or stop. Without a retry and
     * without stop-on-fail, the queue moves on to the next stage, as after a failed response.
     */
    public final class RspTimeoutTask extends TimerTask {
        @Override
        public void run() {
            logger.d("LorvevelMmiMgr", "RspTimeoutTask()");
            // Listeners are notified and the device name is reset before any stage is checked, so
            // both happen even when no stage is current.
            responseTimeoutMs = 2000;
            synchronized (stageQueue) {
                mmiController.notifyResponseTimeout();
                hostLink.setDeviceName("LorvevelMMI");
                // Cancels this task's own timer so that it does not fire again for the same stage.
                cancelTimers();
                CommandStage stage;
                if ((stage = currentStage) != null) {
                    String simpleName = stage.getSimpleName();
                    logger.d("LorvevelMmiMgr", simpleName + ": RspTimeoutTask");
                    // A retrying stage stays current, and the queue does not advance.
                    if (currentStage.doRetry()) {
                        logger.d("LorvevelMmiMgr", "doRetry() return true");
                        return;
                    }
                    // Unlike the reply path, the device name was already reset above, so only the
                    // queue and currentStage are cleared here before notifyStopped.
                    if (currentStage.isStopWhenFail() || stopOnFail) {
                        logger.d("LorvevelMmiMgr", "doRetry() return false, stop");
                        synchronized (stageQueue) {
                            if (stageQueue != null) {
                                stageQueue.clear();
                            }
                        }
                        currentStage = null;
                        mmiController.notifyStopped(simpleName);
                    } else {
                        currentStage = stageQueue.poll();
                        if (currentStage != null) {
                            currentStage.start();
                        }
                    }
                }
            }
        }
    }
}
