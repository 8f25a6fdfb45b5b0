/*
 * Runs a firmware update over a host link for an agent device, alone or with its partner, as a
 * queue of stage objects. A start method fills stagesQueue and startPollStageQueue starts its
 * head. Each packet reaching dataListener is matched against currentStage, which then sends its
 * next command, is retried after a timer, or completes so that the next stage is polled. Skip
 * tables attached to stages let a completed stage drop later stages from the queue. Timers carry
 * the time-outs, and results go out to FotaCallback handlers and FotaAgentListener listeners,
 * while the stages read streams and settings back through the FotaHost methods.
 */
package fota;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.lorvevel.liblogger.LorvevelLogger;

import app.host.AbstractHost;
import app.host.HostDataListener;
import app.host.HostStateListener;
import app.host.TxScheduler;
import app.transport.Transport;
import bytes.ByteUtil;
import lorvevel.linker.LorvevelLinker;
import connection.ConnectionParams;
import device.DeviceRole2;
import packet2.CommandPacket;
import packet2.PacketStatus;
import config.DualFotaConfig;
import config.FotaFileInfo;
import mmi.flow.TwsStage;
import worker.FotaStage;
import worker.FotaStage.SkipType;
import worker.FotaStep;
import worker.CancelStep;
import worker.PrepareStep;
import worker.ConnectStep;
import app.fota3.FotaAgentStep;
import app.fota3.CheckIntegrityStep;
import app.fota3.EraseFlashStep;
import app.fota3.WriteFlashStep;
import app.fota3.GetEraseStatusStep;
import app.fota3.ComparePartitionStep;
import app.fota3.FotaWriteState;
import app.fota.tws.GetBatteryStep;
import app.fota.tws.GetVersionStep;
import app.fota.tws.WriteFlashRelayStep;
import app.fota.tws.TwsGetEraseStatusStep;
import app.fota.tws.TwsComparePartitionStep;
import app.fota.tws.TwsPingStep;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class RelayFotaManager implements FotaHost {
   /**
    * Static, so every instance shares it. This role goes out with each progress report; setRole
    * changes it, and CancelTask and queryAfterConnected reset it to AGENT.
    */
   public static DeviceRole2 deviceRole = DeviceRole2.AGENT;
   /**
    * Static size copied into FotaStep.chunkSize when the delayed StartFota action begins a dual
    * update; 524288 bytes is 512 KiB.
    */
   public static int chunkSize = 524288;
   /**
    * Pacing thread started by resetState and stopped through cancelTransfer; both replace or clear
    * it only while holding longPacketLock.
    */
   public LongPacketTimer longPacketTimer;
   /**
    * Holds the string built from the bytes passed to writeData, which is also sent to listeners as
    * the agent address.
    */
   public String lastState;
   /**
    * Set by setFilePaths. The delayed StartFota action opens streams only when this is non-null,
    * and a finished commit sets it back to null.
    */
   public String agentFilePath;
   public SkipType skipType;
   public Timer pingTimer;
   public PingTask pingTask;
   public PowerManager.WakeLock wakeLock;
   public AbstractHost transport;
   public String hostName;
   /**
    * Stages still to run after currentStage. It stays null until the first start method or query,
    * so cancel and disconnect paths check for null; renewStageQueue and regenStageQueue swap in
    * new queue objects.
    */
   public Queue<FotaStage> stagesQueue;
   /**
    * The stage whose responses dataListener currently accepts; null before any start, after a
    * disconnect clears the queue, or once the last stage has been polled.
    */
   public FotaStage currentStage;
   /**
    * Agent image stream, returned by getInputStream and reopened at each StartFota action after
    * the old one is closed.
    */
   public InputStream agentInputStream;
   /**
    * Partner image stream, returned by openInputStream; when no partner path is set it is opened
    * on the agent file.
    */
   public InputStream partnerInputStream;
   public int transmitInterval;
   public int transmitIntervalCount;
   /**
    * retryTimer and responseTimer each run a RetryTask, and stopRespTimers cancels both under
    * responseLock.
    */
   public Timer retryTimer;
   public Timer responseTimer;
   /**
    * Runs CancelTask 2 s after cancelFota; the RHO and stopped-stage paths cancel it before they
    * queue their own cancel.
    */
   public Timer cancelTimer;
   public final LorvevelLogger logger = LorvevelLogger.getInstance();
   /**
    * Receives outcome callbacks (progress, completion, failure, reboot); each notify loop skips
    * null entries.
    */
   public final List<FotaCallback> handlers = Collections.synchronizedList(new ArrayList<>());
   /**
    * 65535 (0xFFFF) until a state query fills these from two little-endian bytes of the reply.
    */
   public int agentHistoryState = 65535;
   public int agentFotaState = 65535;
   public int partnerFotaState = 65535;
   /**
    * Chooses the cancel flavour: CancelStep and TwsPingStep get it as an argument,
    * sendErrorToDevice sends mode 3 instead of 1, and queryAfterConnected picks the dual query
    * instead of the single one.
    */
   public boolean isCancelledWithResume = false;
   public FotaFileInfo fileInfo = new FotaFileInfo();
   public DualFotaConfig config = new DualFotaConfig();
   /**
    * While false, notifyDualAction still records the new action but posts no work for it.
    */
   public boolean flashAllowed = true;
   /**
    * Stored by setPacketSize and returned by getPacketSize.
    */
   public int batteryThreshold = 255;
   /**
    * Stored by setBlockSize and returned by getBlockSize.
    */
   public int transmitTimeout = 255;
   /**
    * Stored by setResponseCode and returned by getCommandId; -1 until set.
    */
   public byte connectionStatus = -1;
   /**
    * Delay in ms before a RetryTask runs once a stage's command queue is empty.
    */
   public final int retryDelay;
   /**
    * Wait in ms that LongPacketTimer counts off before it sends the next long-packet command.
    */
   public final int longPacketDelay;
   /**
    * Set through setWaiting. When true, schedule time-outs restart LongPacketTimer and further
    * commands are sent only as waiting responses drain; when false, the response timer and the
    * response type drive the next command.
    */
   public boolean longPacketMode;
   /**
    * Cap on outstanding long-packet commands in LongPacketTimer. With 1, a waiting count of 0
    * gives 1 - 0 = 1 and the next command goes out, while a count of 1 gives 0 and nothing is
    * sent.
    */
   public int maxRetries;
   /**
    * When true, the cancel paths skip sending a CancelStep themselves, and onHostInitialized sends
    * one and then clears the flag.
    */
   public boolean isRelayRole;
   /**
    * Set by the two commit starts. While it is true, cancelFota returns at once, a disconnect is
    * reported as onDeviceRebooted, and RetryTask counts the attempt toward COMMIT_FAIL.
    */
   public boolean isDoingCommit;
   /**
    * Set when the device cancels. While set, dataListener ignores every packet and clears
    * isDoingCommit; each start method and query clears it again.
    */
   public boolean skipResponseFlag;
   /**
    * Read on disconnect and initialize: together with isDoingCommit it makes a disconnect reopen
    * the transport and the next initialize start ResetRelayTask. Both state handlers clear it.
    */
   public boolean hasPendingCommit;
   /**
    * Volatile because timer threads, the main looper and host callbacks all read and write it; it
    * marks a run in progress.
    */
   public volatile boolean isBusy;
   /**
    * The dual action last accepted by notifyDualAction. Progress is reported only while it is
    * StartFota or TwsCommit, and it drives the commit-completion branch.
    */
   public TwsStage dualAction;
   public mmi.flow.FotaStage fotaStage;
   /**
    * Set by setCommitting and returned by isAgentRight.
    */
   public boolean flashOperationAllowed;
   /**
    * Raised by each commit start; RetryTask fails the commit once it is above 3.
    */
   public int retryCounter;
   /**
    * Battery threshold for commits: 50 by default, replaced by the argument of each commit start
    * and returned by getAttempts.
    */
   public int batteryThrd;
   /** The start mode and whether an adaptive update was allowed, as the control set them. */
   public int startMode;
   public boolean adaptiveMode;
   /**
    * Guards the ping timer and task, and is also taken around every received packet, so packet
    * handling and ping restarts do not overlap.
    */
   public final ReentrantLock pingLock;
   /**
    * Guards the creation and cancelling of retryTimer and responseTimer.
    */
   public final ReentrantLock responseLock;
   /**
    * Guards creating and stopping longPacketTimer.
    */
   public final ReentrantLock longPacketLock;
   public boolean connected;
   public int workModeWhenRoleSwitch;
   public String partnerFilePath;
   /**
    * Both listeners are built in the constructor and registered with the host by initTransport
    * under the same tag string.
    */
   public final HostDataListener dataListener;
   public final HostStateListener stateListener;
   public final Context context;
   /**
    * While set, only packets with bit 0x10 of byte 0 (relay responses) are read.
    */
   public static boolean checkRelayFlag;
   /**
    * Supplies the host for the address and the Android context whose main looper runs the delayed
    * actions.
    */
   public LorvevelLinker linker;
   public LinkedList<FotaAgentListener> listeners;
   public final ConnectionParams connectionParams;

   /**
    * Builds every field and both listeners before initTransport registers the listeners, so a
    * callback arriving right after registration finds them in place. The address in connection
    * selects the host.
    */
   public RelayFotaManager(LorvevelLinker linker, ConnectionParams connection) {
      this.retryDelay = 9000;
      this.longPacketDelay = 3500;
      this.longPacketMode = false;
      this.maxRetries = 1;
      this.isRelayRole = false;
      this.isDoingCommit = false;
      this.skipResponseFlag = false;
      this.hasPendingCommit = false;
      this.isBusy = false;
      this.dualAction = TwsStage.UNKNOWN;
      this.fotaStage = mmi.flow.FotaStage.UNKNOWN;
      this.flashOperationAllowed = false;
      this.retryCounter = 0;
      this.batteryThrd = 50;
      this.pingLock = new ReentrantLock();
      this.responseLock = new ReentrantLock();
      this.longPacketLock = new ReentrantLock();
      this.connected = false;
      this.workModeWhenRoleSwitch = 1;
      this.partnerFilePath = "";
      this.dataListener = new HostDataListener() {
         // Returns false when the packet is not consumed by the FOTA flow.
         @Override
         public final boolean onHostPacketReceived(byte[] packet) {
            RelayFotaManager manager = RelayFotaManager.this;
            try {
               // Waits up to 5 s for pingLock. If the lock stays busy the packet is dropped, and
               // returning true keeps other listeners from seeing it.
               if (!manager.pingLock.tryLock() && !manager.pingLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                  return true;
               }

               // After a device cancel, packets are ignored until a start method resets the flag.
               if (manager.skipResponseFlag) {
                  manager.isDoingCommit = false;
                  return false;
               }

               // Header layout as read here: byte 1 is the type, and bytes 4 and 5 are the id with
               // byte 4 low. For example, bytes 4 and 5 of 0x03 and 0x1C give id 0x1C03, which is
               // 7171.
               int raceId = ByteUtil.bytesToU16(packet[5], packet[4]);
               byte raceType = packet[1];
               // The RHO notice is checked before the relay-bit filter, so it is acted on even in
               // relay mode. It ends the run as UNEXPECTED_RHO and, outside relay role, cancelFota
               // queues a cancel 2 s later.
               if (RelayFotaManager.isRhoDone(manager, raceId, packet, raceType)) {
                  manager.logger.d("AirohaFotaMgr1568Relay", "state = RHO Done");
                  manager.stopRespTimers();
                  manager.cancelTransfer();
                  manager.logger.e("AirohaFotaMgr1568Relay", "error = unexpected RHO; stop FOTA!");
                  manager.isDoingCommit = false;
                  manager.setErrorMessage("unexpected RHO");
                  manager.reportStatus(FotaResult.UNEXPECTED_RHO);
                  Timer timer = manager.cancelTimer;
                  if (timer != null) {
                     timer.cancel();
                     manager.cancelTimer = null;
                     manager.logger.d("AirohaFotaMgr1568Relay", "state = cancel mTimerSendCancelCmd");
                  }

                  manager.setErrorMessage("Stopped unfinished FOTA stages");
                  manager.transport.setDeviceName("LorvevelFOTA");
                  if (!manager.isRelayRole) {
                     manager.cancelFota(manager.isCancelledWithResume);
                  }
                  return false;
               }

               // In relay mode only packets carrying the relay flag are handled
               if (checkRelayFlag && (packet[0] & 0x10) != 16) {
                  return false;
               }

               // A device cancel stops timers and the long-packet thread and sets
               // skipResponseFlag; the reply, the stage stop and the status report happen inside
               // isDeviceCancel.
               if (RelayFotaManager.isDeviceCancel(manager, raceId, packet, raceType)) {
                  manager.skipResponseFlag = true;
                  manager.isDoingCommit = false;
                  manager.stopRespTimers();
                  manager.cancelTransfer();
                  manager.transport.setDeviceName("LorvevelFOTA");
                  return true;
               }

               FotaStage stage = manager.currentStage;
               if (stage == null) {
                  manager.logger.d("AirohaFotaMgr1568Relay", "state = mCurrentStage is null");
                  return false;
               }

               // Only the id and type the current stage waits for reach parseResponse.
               if (!stage.isExpectedResponse(raceId, raceType)) {
                  return false;
               }

               // parseResponse returning false is logged as a likely duplicate. The packet is
               // swallowed and the timers are left running, so the original time-out still
               // applies.
               if (!manager.currentStage.parseResponse(raceId, raceType, packet)) {
                  manager.logger.d("AirohaFotaMgr1568Relay", "state = may receive duplicate response; just skip it");
                  return true;
               }

               // A stage that stopped itself on this response ends the run the same way as an RHO
               // notice: timers and pending cancel are cleared, and a fresh cancel is queued
               // unless in relay role.
               if (manager.currentStage.isStopped()) {
                  manager.logger.d("AirohaFotaMgr1568Relay", "state = " + manager.currentStage.getClass().getSimpleName() + " isStopped");
                  manager.stopRespTimers();
                  manager.cancelTransfer();
                  Timer timer = manager.cancelTimer;
                  if (timer != null) {
                     timer.cancel();
                     manager.cancelTimer = null;
                     manager.logger.d("AirohaFotaMgr1568Relay", "state = cancel mTimerSendCancelCmd");
                  }

                  manager.setErrorMessage("Stopped unfinished FOTA stages");
                  manager.transport.setDeviceName("LorvevelFOTA");
                  if (!manager.isRelayRole) {
                     manager.cancelFota(manager.isCancelledWithResume);
                  }
                  return true;
               }

               // Timers are stopped only once a valid response for a running stage has arrived.
               manager.stopRespTimers();
               // The return value is not used; the outcome is read through isErrorOccurred next.
               manager.currentStage.isRespStatusSuccess();
               // On a stage error the stage's own error code is reported, reason 1 is sent to the
               // device, and every remaining stage is dropped. The next poll would find an empty
               // queue, but none is made here.
               if (manager.currentStage.isErrorOccurred()) {
                  manager.logger.d("AirohaFotaMgr1568Relay", "state = mCurrentStage isErrorOccurred");
                  manager.cancelTransfer();
                  manager.currentStage.stop();
                  manager.setErrorMessage(manager.currentStage.getErrorCode().toString());
                  manager.reportStatus(manager.currentStage.getErrorCode());
                  manager.transport.setDeviceName("LorvevelFOTA");
                  manager.sendErrorToDevice((byte) 1);
                  manager.stagesQueue.clear();
                  return true;
               }

               // Progress goes out before the completion check, so the last response of a stage is
               // counted first.
               int completedCount = manager.currentStage.getCompletedTaskCount();
               int totalCount = manager.currentStage.getTotalTaskCount();
               manager.notifyOverallProgress(RelayFotaManager.deviceRole, manager.currentStage, completedCount, totalCount);
               // On completion the stage's skip type can shrink the queue before the next stage is
               // polled.
               if (manager.currentStage.isCompleted()) {
                  manager.logger.d("AirohaFotaMgr1568Relay", "state = Completed: " + manager.currentStage.getClass().getSimpleName());
                  manager.cancelTransfer();
                  String stageName = manager.currentStage.getClass().getSimpleName();
                  SkipType skip = manager.currentStage.getSkipType();
                  manager.logger.d("AirohaFotaMgr1568Relay", "variable = skipType: " + skip.toString());
                  LinkedList<FotaStep> skipStages;
                  if (skip != SkipType.None) {
                     skipStages = manager.currentStage.getSkipStages(skip);
                     if (skipStages != null) {
                        skipStages.size();
                     }
                  } else {
                     skipStages = null;
                  }

                  // All_stages with no skip list notifies INTERRUPTED and leaves the queue
                  // unchanged, so the next stage still starts. Sinlge_StateUpdate_stages rebuilds
                  // the queue only with a list, the other listed types always call regenStageQueue
                  // (which returns the same queue when the list is null), and None changes
                  // nothing.
                  switch (skip) {
                     case All_stages:
                        if (skipStages == null) {
                           manager.notifyInterrupted();
                           break;
                        }
                        manager.stagesQueue = manager.regenStageQueue(skip);
                        break;
                     case Compare_stages:
                     case Erase_stages:
                     case Program_stages:
                     case CompareErase_stages:
                     case Client_Erase_stages:
                     case WritePartnerStateCheckIntegrity_stages:
                        manager.stagesQueue = manager.regenStageQueue(skip);
                        break;
                     case Sinlge_StateUpdate_stages:
                        if (skipStages != null) {
                           manager.stagesQueue = manager.regenStageQueue(skip);
                        }
                        break;
                     default:
                        break;
                  }

                  // An empty queue ends the run: listeners get onStagesCompleted and isBusy is
                  // cleared.
                  manager.currentStage = manager.stagesQueue.poll();
                  FotaStage nextStage = manager.currentStage;
                  if (nextStage != null) {
                     manager.notifyStatus("Started: " + nextStage.getClass().getSimpleName());
                     manager.currentStage.start();
                  } else {
                     RelayFotaManager.notifyListenersCompleted(manager, "Completed:" + stageName);
                     manager.isBusy = false;
                  }

                  manager.transport.setDeviceName("LorvevelFOTA");
                  return true;
               }

               // The stage still has work: the next command, a retry timer or nothing is chosen
               // from the response type and the mode.
               RelayFotaManager.actionAfterStageNotCompleted(manager, raceType);
               return true;
            } catch (Exception e) {
               manager.logger.e(e);
               return true;
            } finally {
               // The guard is needed because the early return after a failed tryLock also passes
               // through here, and unlocking a lock that is not held would throw.
               if (manager.pingLock.isHeldByCurrentThread()) {
                  manager.pingLock.unlock();
               }
            }
         }

         @Override
         public final void onHostScheduleTimeout(TxScheduler.TxData data) {
            RelayFotaManager manager = RelayFotaManager.this;
            // A send time-out restarts the long-packet pacing in long-packet mode; otherwise it
            // arms the response timer through isRunning. With no current stage it is ignored.
            if (manager.currentStage != null) {
               if (manager.longPacketMode) {
                  manager.resetState();
               } else {
                  manager.isRunning();
               }
            }
         }
      };
      this.stateListener = new HostStateListener() {
         @Override
         public final void onHostConnected() {
            RelayFotaManager manager = RelayFotaManager.this;
            manager.logger.d("AirohaFotaMgr1568Relay", "function = onHostConnected()");
            // Each connect puts the transport in H4 mode and initializes it.
            manager.transport.setMode(Transport.Protocol.H4);
            manager.transport.init();
         }

         @Override
         public final void onHostDisconnected() {
            RelayFotaManager manager = RelayFotaManager.this;
            manager.logger.d("AirohaFotaMgr1568Relay", "function = onHostDisconnected()");
            // stopPingTimerTask also stops the current stage and releases the wake lock; then the
            // response timers and the long-packet thread stop before the queue is dropped.
            manager.stopPingTimerTask();
            manager.stopRespTimers();
            manager.cancelTransfer();
            if (manager.stagesQueue != null) {
               manager.logger.d("AirohaFotaMgr1568Relay", "state = clear mStagesQueue");
               manager.stagesQueue.clear();
               manager.currentStage = null;
            }

            manager.logger.d("AirohaFotaMgr1568Relay", "variable = mIsDoingRoleSwitch: false");
            manager.logger.d("AirohaFotaMgr1568Relay", "variable = mIsDoingCommit: " + manager.isDoingCommit);
            // A disconnect during commit is reported through onDeviceRebooted(). With a pending
            // commit the transport reconnects and onHostInitialized resumes the work. A disconnect
            // while busy outside a commit is an error and also leaves relay mode.
            if (manager.isDoingCommit) {
               for (FotaCallback handler : manager.handlers) {
                  if (handler != null) {
                     handler.onDeviceRebooted();
                  }
               }

               if (manager.hasPendingCommit) {
                  manager.transport.reopen();
               } else {
                  manager.isBusy = false;
               }
            } else if (manager.isBusy) {
               manager.isBusy = false;
               // Relay filtering is switched off so the next session sees every packet.
               checkRelayFlag = false;
               manager.notifyError(FotaResult.ABNORMALLY_DISCONNECTED);
            }
         }

         @Override
         public final void onHostError(int error) {
            RelayFotaManager manager = RelayFotaManager.this;
            manager.logger.d("AirohaFotaMgr1568Relay", "function = onHostError(" + error + ")");
            // A host error only clears isBusy and records the message; timers and stages are left
            // as they are.
            manager.isBusy = false;
            manager.setErrorMessage("Connection Error: " + error);
         }

         @Override
         public final void onHostInitialized() {
            RelayFotaManager manager = RelayFotaManager.this;
            manager.logger.d("AirohaFotaMgr1568Relay", "function = onHostInitialized()");
            // In relay role, reinitialising sends the cancel command that was deferred, then drops
            // relay role and busy state.
            if (manager.isRelayRole) {
               manager.startSendCancelCmd();
               manager.isRelayRole = false;
               manager.isBusy = false;
               return;
            }

            // The && binds first, so ResetRelayTask starts either for a pending commit during a
            // commit or for any busy run.
            if (manager.hasPendingCommit && manager.isDoingCommit || manager.isBusy) {
               RelayFotaManager.startHostThread(manager);
            }
         }

         @Override
         public final void onHostWaitingConnectable() {
         }
      };
      this.context = linker.context;
      this.linker = linker;
      this.listeners = new LinkedList<>();
      this.connectionParams = connection;
      this.initTransport(connection.address);
   }

   /**
    * True only for type 90, id 2304 (logged as RHO done), module 20 in bytes 6 and 7, and result
    * byte 8 equal to 0. In that case onRhoCompleted is sent first. Any other module or a non-zero
    * result returns false, so the packet goes on through the normal checks.
    */
   public static boolean isRhoDone(RelayFotaManager manager, int raceId, byte[] packet, int raceType) {
      boolean done = false;
      if (raceType == 90 && raceId == 2304) {
         short module = ByteUtil.bytesToShort(packet[7], packet[6]);
         if (module != 20) {
            manager.logger.d("AirohaFotaMgr1568Relay", "state = module is not 20");
         } else {
            byte result = packet[8];
            byte agentChannel = packet[9];
            manager.logger.d("AirohaFotaMgr1568Relay", "notify = RhoDone, race_id = 0x" + String.format("%04X", raceId & 0xFFFF) + ", race_type = 0x" + ByteUtil.byteToHex((byte) raceType) + ", variable = result: " + ByteUtil.byteToHex(result) + "; agentChannel: " + ByteUtil.byteToHex(agentChannel));
            if (result == 0) {
               manager.notifyCommitSuccess();
               done = true;
            }
         }
      }
      return done;
   }

   /**
    * Runs ResetRelayTask on a new thread, so the host callback returns at once.
    */
   public static void startHostThread(RelayFotaManager manager) {
      new Thread(new ResetRelayTask(manager)).start();
   }

   /**
    * Handles type 90, id 7171, logged as a device cancel. Bytes 6, 7 and 8 are sender, recipient
    * and reason. It acknowledges with type 91 and payload 0, stops the stage, drops the queue,
    * echoes the three bytes back as type 93 and maps the reason to a result.
    */
   public static boolean isDeviceCancel(RelayFotaManager manager, int raceId, byte[] packet, int raceType) {
      boolean cancelled = false;
      if (raceType == 90 && raceId == 7171) {
         byte sender = packet[6];
         byte recipient = packet[7];
         byte reason = packet[8];
         String detail = String.format("sender:%02X; recipient:%02X; reason:%02X", Byte.valueOf(sender), Byte.valueOf(recipient), Byte.valueOf(reason));
         String message = "notify = Device Cancel FOTA, race_id = 0x" + String.format("%04X", raceId & 0xFFFF) + ", race_type = 0x" + ByteUtil.byteToHex((byte) raceType) + ", variable = " + detail;
         manager.logger.d("AirohaFotaMgr1568Relay", message);
         manager.setErrorMessage(detail);
         CommandPacket response = new CommandPacket((byte) 91, 7171, new byte[]{0});
         manager.transport.writePacket(response.getRaw((byte) 0));
         FotaStage stage = manager.currentStage;
         if (stage != null) {
            stage.stop();
         }

         // Assumes a queue exists; a cancel packet arriving before any start would find
         // stagesQueue null.
         manager.stagesQueue.clear();
         CommandPacket notification = new CommandPacket((byte) 93, 7171, new byte[]{sender, recipient, reason});
         manager.transport.writePacket(notification.getRaw((byte) 0));
         // Reasons 0 to 4 each have their own result; any other value, negatives included since
         // the byte is signed, reports an unknown reason.
         if (reason == 0) {
            manager.reportStatus(FotaResult.DEVICE_CANCELLED);
         } else if (reason == 1) {
            manager.reportStatus(FotaResult.Device_Cancelled_FOTA_FAIL);
         } else if (reason == 2) {
            manager.reportStatus(FotaResult.Device_Cancelled_FOTA_TIMEOUT);
         } else if (reason == 3) {
            manager.reportStatus(FotaResult.Device_Cancelled_PartnerLoss);
         } else if (reason == 4) {
            manager.reportStatus(FotaResult.Device_Cancelled_FOTA_NOT_ALLOWED);
         } else {
            manager.reportStatus(FotaResult.FotaCanceled_ByDevice_UnKnownReason);
         }

         cancelled = true;
      }
      return cancelled;
   }

   /**
    * The message is only logged; listeners get onStagesCompleted without arguments.
    */
   public static void notifyListenersCompleted(RelayFotaManager manager, String message) {
      manager.logger.d("AirohaFotaMgr1568Relay", "function = notifyAppListenerCompleted(" + message + ")");
      for (FotaAgentListener listener : manager.listeners) {
         if (listener != null) {
            listener.onStagesCompleted();
         }
      }
   }

   public static void actionAfterStageNotCompleted(RelayFotaManager manager, int raceType) {
      LorvevelLogger logger = manager.logger;
      logger.d("AirohaFotaMgr1568Relay", "function = actionAfterStageNotCompleted(" + raceType + ")");
      // An empty command queue waits retryDelay (9 s) for a RetryTask. In long-packet mode the
      // next command goes out only when no responses are pending. Otherwise the next command goes
      // out only if this response has the stage's response type.
      if (manager.currentStage.isCmdQueueEmpty()) {
         logger.d("AirohaFotaMgr1568Relay", "state = mCurrentStage isCmdQueueEmpty");
         (manager.retryTimer = new Timer()).schedule(manager.new RetryTask(), manager.retryDelay);
      } else if (manager.longPacketMode) {
         logger.d("AirohaFotaMgr1568Relay", "state = LongPacketMode");
         if (manager.currentStage.getWaitingRespCount() == 0) {
            manager.cancelTransfer();
            logger.d("AirohaFotaMgr1568Relay", "state = send next LongPacket cmd");
            manager.currentStage.pollCmdQueue();
         } else {
            logger.d("AirohaFotaMgr1568Relay", "state = WaitingRespCount= " + manager.currentStage.getWaitingRespCount());
         }
      } else if (raceType == manager.currentStage.getRespType()) {
         logger.d("AirohaFotaMgr1568Relay", "state = send next cmd");
         manager.currentStage.pollCmdQueue();
      }
   }

   /**
    * Runs after a response timeout. A timed-out CancelStep is reported as a user cancel instead
    * of being retried. A stage at its retry limit fails with CMD_RETRY_FAIL and sends reason 2 to
    * the device.
    */
   public static void retryAction(RelayFotaManager manager) {
      manager.logger.d("AirohaFotaMgr1568Relay", "function = retryAction()");
      // Nothing happens while disconnected or without a stage; the disconnect handler already
      // tears the run down.
      if (!manager.transport.isConnected()) {
         manager.logger.d("AirohaFotaMgr1568Relay", "state = device is disconnected");
      } else {
         FotaStage stage = manager.currentStage;
         if (stage == null) {
            manager.logger.d("AirohaFotaMgr1568Relay", "state = mCurrentStage is null");
         } else {
            try {
               if (stage instanceof CancelStep) {
                  manager.setErrorMessage("FOTA Cancelled by User");
                  manager.reportStatus(FotaResult.USER_CANCELED);
                  manager.transport.setDeviceName("LorvevelFOTA");
                  manager.isBusy = false;
               } else if (stage.isRetryUpToLimit()) {
                  manager.setErrorMessage(manager.currentStage.getClass().getSimpleName() + " retry failed");
                  manager.reportStatus(FotaResult.CMD_RETRY_FAIL);
                  manager.sendErrorToDevice((byte) 2);
                  manager.transport.setDeviceName("LorvevelFOTA");
                  manager.isBusy = false;
               } else {
                  manager.transport.setDeviceName("LorvevelFOTA");
                  // Otherwise the retry is handed to the stage through prePoolCmdQueue; the limit
                  // is checked through isRetryUpToLimit before each hand-off.
                  manager.currentStage.prePoolCmdQueue();
               }
            } catch (Exception e) {
               manager.logger.e(e);
            }
         }
      }
   }

   @Override
   public final byte getCommandId() {
      return this.connectionStatus;
   }

   @Override
   public final void setProgress(int count) {
      this.transmitIntervalCount = count;
   }

   @Override
   public final void reportStatus(FotaResult result) {
      this.logger.d("AirohaFotaMgr1568Relay", "function = notifyErrorCode");
      this.notifyError(result);
   }

   @Override
   public final void storeKeys(byte[] agentStates, byte[] partnerStates) {
      String agentState = ByteUtil.toHexString("", agentStates);
      this.logger.d("AirohaFotaMgr1568Relay", "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + agentState);
      this.notifyDualDeviceState(agentState, ByteUtil.bytesToU16(agentStates[1], agentStates[0]), DeviceRole2.AGENT.getId());
      String partnerState = ByteUtil.toHexString("", partnerStates);
      this.logger.d("AirohaFotaMgr1568Relay", "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + partnerState);
      this.notifyDualDeviceState(partnerState, ByteUtil.bytesToU16(partnerStates[1], partnerStates[0]), DeviceRole2.PARTNER.getId());
      this.agentFotaState = (agentStates[1] & 255) << 8 | agentStates[0] & 255;
      this.partnerFotaState = partnerStates[0] & 255 | (partnerStates[1] & 255) << 8;
      this.logger.d("AirohaFotaMgr1568Relay", "function = handleTwsQueriedStates()");
      this.logger.d("AirohaFotaMgr1568Relay", "state = mAgentFotaState: " + this.agentFotaState);
      this.logger.d("AirohaFotaMgr1568Relay", "state = mPartnerFotaState: " + this.partnerFotaState);
      this.isBusy = false;
      this.hasPendingCommit = false;
      // Both sides at 785: a StartFota already in progress moves to TwsCommit, anything else
      // starts the update. Agent only at 785 during StartFota: it marks busy and moves to
      // RoleSwitch. Every other case asks for StartFota.
      if (this.agentFotaState == 785) {
         if (this.partnerFotaState == 785) {
            if (this.dualAction == TwsStage.StartFota) {
               this.notifyDualAction(TwsStage.TwsCommit);
            } else {
               this.notifyDualAction(TwsStage.StartFota);
            }
         } else if (this.dualAction == TwsStage.StartFota) {
            this.isBusy = true;
            this.notifyDualAction(TwsStage.RoleSwitch);
         } else {
            this.notifyDualAction(TwsStage.StartFota);
         }
      } else {
         this.notifyDualAction(TwsStage.StartFota);
      }
   }

   @Override
   public final void setRole(DeviceRole2 role) {
      deviceRole = role;
   }

   @Override
   public final boolean isRunning() {
      FotaStage stage = this.currentStage;
      if (stage == null) {
         return false;
      }

      int timeout = stage.getRespTimeout();
      ReentrantLock lock = this.responseLock;
      try {
         if (lock.tryLock() || lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
            // Old timers are cancelled first, so at most one RetryTask waits on responseTimer.
            this.stopRespTimers();
            this.logger.d("AirohaFotaMgr1568Relay", "timer = startRespTimer(" + timeout + ")");
            (this.responseTimer = new Timer()).schedule(new RetryTask(), timeout);
         }
      } catch (Exception e) {
         this.logger.e(e);
      } finally {
         if (lock.isHeldByCurrentThread()) {
            lock.unlock();
         }
      }
      return true;
   }

   @Override
   public final void sendPacket(byte[] info) {
      // The bytes become the partner address passed to listeners; nothing is stored.
      String partnerAddress = ByteUtil.bytesToString(info);
      for (FotaAgentListener listener : this.listeners) {
         if (listener != null) {
            listener.onAgentAddressReceived(DeviceRole2.PARTNER.getId(), partnerAddress);
         }
      }
   }

   @Override
   public final void resetState() {
      ReentrantLock lock = this.longPacketLock;
      try {
         if (lock.tryLock() || lock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
            this.cancelTransfer();
            (this.longPacketTimer = new LongPacketTimer()).start();
            this.logger.d("AirohaFotaMgr1568Relay", "timer = new LongPacketTimer start()");
         }
      } catch (Exception e) {
         this.logger.e(e);
      } finally {
         if (lock.isHeldByCurrentThread()) {
            lock.unlock();
         }
      }
   }

   @Override
   public final ReentrantLock getLock() {
      return this.pingLock;
   }

   @Override
   public final void abortFota() {
   }

   @Override
   public final void onFotaFinished() {
   }

   @Override
   public final void setBlockSize(int timeout) {
      this.transmitTimeout = timeout;
   }

   @Override
   public final void setFlashAllowed(boolean allowed) {
      this.flashAllowed = allowed;
   }

   @Override
   public final void sendCommand(byte status, short interval) {
      String message = String.format(Locale.US, "function = notifyTransmitInterval(%02X, %d)", Byte.valueOf(status), Short.valueOf(interval));
      this.logger.d("AirohaFotaMgr1568Relay", message);
      if (this.longPacketMode) {
         FotaStep.transmitInterval = interval;
      }

      for (FotaAgentListener listener : this.listeners) {
         if (listener != null) {
            listener.onTransmitIntervalChanged();
         }
      }
   }

   /**
    * Stops the current work at once but sends the cancel command only after 2 s, through
    * CancelTask. A call during a commit is ignored entirely.
    */
   public final void cancelFota(boolean withResume) {
      LorvevelLogger logger = this.logger;
      logger.d("AirohaFotaMgr1568Relay", "function = cancelFota(" + withResume + ")");
      if (this.isDoingCommit) {
         logger.d("AirohaFotaMgr1568Relay", "variable = mIsDoingCommit: " + this.isDoingCommit);
         return;
      }

      logger.d("", "fota_step = cancel FOTA");
      this.cancelTransfer();
      this.stopRespTimers();
      Timer timer = this.cancelTimer;
      if (timer != null) {
         timer.cancel();
         this.cancelTimer = null;
         logger.d("AirohaFotaMgr1568Relay", "state = cancel mTimerSendCancelCmd");
      }

      FotaStage stage = this.currentStage;
      if (stage != null) {
         logger.d("AirohaFotaMgr1568Relay", "state = stopping: " + stage.getClass().getSimpleName());
         this.currentStage.stop();
      }

      Queue<FotaStage> queue = this.stagesQueue;
      if (queue != null) {
         queue.clear();
      }

      // Recorded before the delayed cancel, so CancelStep, sendErrorToDevice and the ping step
      // all see the chosen mode.
      this.isCancelledWithResume = withResume;
      logger.d("AirohaFotaMgr1568Relay", "state = mTimerSendCancelCmd delay 2000ms");
      (this.cancelTimer = new Timer()).schedule(new CancelTask(), 2000L);
   }

   public final void notifyInterrupted() {
      // Listeners get INTERRUPTED through onFailed, the same path used for errors.
      this.logger.d("AirohaFotaMgr1568Relay", "function = notifyAppListenerInterrupted, variable = Interrupted: all partitions are the same, skip the other stages.");
      for (FotaCallback handler : this.handlers) {
         if (handler != null) {
            handler.onFailed(FotaResult.INTERRUPTED);
         }
      }
   }

   /**
    * Maps a stage's task counts to an overall percentage over a start and span. With agentTotal 50
    * and partnerTotal 150, the erase part is 50 / 200 * 100 = 25, so erase covers 0 to 25, writing
    * covers 25 plus 74, integrity is 99 plus 1, and the relay write covers 0 to 99.
    */
   public final void notifyOverallProgress(DeviceRole2 role, FotaStage stage, int completedCount, int totalCount) {
      boolean isRelayStep = stage instanceof WriteFlashRelayStep;
      Range range;
      if (isRelayStep) {
         range = new Range(0, 99);
      } else {
         int eraseCount = FotaStep.agentTotal;
         int erasePercent;
         // An erase total of 20 or less gets no share, so writing takes 0 to 99.
         if (eraseCount > 20) {
            float erase = eraseCount;
            erasePercent = (int) (erase / (FotaStep.partnerTotal + erase) * 100.0F);
         } else {
            erasePercent = 0;
         }

         if (stage instanceof app.fota.tws.EraseFlashStep && FotaStep.agentTotal > 20) {
            range = new Range(0, erasePercent);
         } else if (stage instanceof app.fota.tws.WriteFlashStep) {
            range = new Range(erasePercent, 99 - erasePercent);
         } else if (stage instanceof CheckIntegrityStep) {
            range = new Range(99, 1);
         } else if (stage instanceof EraseFlashStep && FotaStep.agentTotal > 20) {
            range = new Range(0, erasePercent);
         } else if (stage instanceof WriteFlashStep) {
            range = new Range(erasePercent, 99 - erasePercent);
         } else {
            range = new Range(-1, 0);
         }
      }

      // Stages outside the listed kinds get start -1, and no progress is sent for them.
      int start = range.start;
      if (start < 0) {
         return;
      }

      int span = range.span;
      int total;
      float progress;
      // For these steps the tasks already finished before this run (total minus totalCount) are
      // added back. With agentTotal 50, totalCount 40 and 10 completed, erase reports (10 + 10) /
      // 50 * 25 + 0 = 10.
      if (stage instanceof app.fota.tws.EraseFlashStep) {
         total = FotaStep.agentTotal;
         progress = (float) (completedCount + (total - totalCount)) / total * span + start;
      } else if (stage instanceof app.fota.tws.WriteFlashStep) {
         total = FotaStep.partnerTotal;
         progress = (float) (completedCount + (total - totalCount)) / total * span + start;
      } else if (!isRelayStep) {
         progress = (float) completedCount / totalCount * span + start;
      } else {
         total = FotaStep.partnerPacketCount;
         progress = (float) (completedCount + (total - totalCount)) / total * span + start;
      }

      int overall = (int) progress;
      this.logger.d("AirohaFotaMgr1568Relay", "state = over-all progress: " + overall + "; " + stage.getClass().getSimpleName());
      TwsStage action = this.dualAction;
      // Progress reaches handlers only during StartFota or TwsCommit; query and cancel stages
      // still compute and log it.
      if (action == TwsStage.StartFota || action == TwsStage.TwsCommit) {
         for (FotaCallback handler : this.handlers) {
            if (handler != null) {
               handler.onProgressChanged(overall, role);
            }
         }
      }
   }

   public final void notifyStatus(String status) {
      // The status text is only logged; listeners get onStatusChanged without it.
      this.logger.d("AirohaFotaMgr1568Relay", "function = notifyAppListnerStatus(" + status + ")");
      for (FotaAgentListener listener : this.listeners) {
         if (listener != null) {
            listener.onStatusChanged();
         }
      }
   }

   /**
    * Accepts the next dual action and runs it on the main looper 1 s later. A repeated StartFota
    * is dropped, and an action arriving during a TwsCommit commit closes the commit instead.
    */
   public final void notifyDualAction(TwsStage action) {
      this.logger.d("AirohaFotaMgr1568Relay", "function = notifyDualAction()");
      this.logger.d("AirohaFotaMgr1568Relay", "state = actionEnum: " + action);
      this.logger.d("AirohaFotaMgr1568Relay", "state = mActingDualAction: " + this.dualAction);
      this.logger.d("AirohaFotaMgr1568Relay", "state = mIsDoingCommit: " + this.isDoingCommit);
      TwsStage acting = this.dualAction;
      if (TwsStage.StartFota == acting && TwsStage.StartFota == action) {
         return;
      }

      // Closing a commit: the run is marked idle and the action reset. Both states at 257 report
      // onCompleted; anything else reports COMMIT_FAIL.
      if (this.isDoingCommit && TwsStage.TwsCommit == acting) {
         this.isBusy = false;
         this.isDoingCommit = false;
         this.agentFilePath = null;
         this.dualAction = TwsStage.UNKNOWN;
         this.logger.d("AirohaFotaMgr1568Relay", "state = mActingDualAction: " + this.dualAction);
         if (this.agentFotaState == 257 && this.partnerFotaState == 257) {
            for (FotaCallback handler : this.handlers) {
               if (handler != null) {
                  handler.onCompleted();
               }
            }
         } else {
            this.notifyError(FotaResult.COMMIT_FAIL);
         }
         return;
      }

      // The action is recorded before the flash check, so it still blocks a repeated StartFota
      // even when nothing was posted.
      this.dualAction = action;
      if (!this.flashAllowed) {
         this.logger.d("AirohaFotaMgr1568Relay", "error: mIsFlashOperationAllowed: " + this.flashAllowed);
         return;
      }

      new Handler(this.linker.context.getMainLooper()).postDelayed(new Runnable() {
         @Override
         public final void run() {
            RelayFotaManager manager = RelayFotaManager.this;
            if (TwsStage.StartFota == action) {
               String agentPath = manager.agentFilePath;
               LorvevelLogger logger = manager.logger;
               if (agentPath != null) {
                  String partnerPath = manager.partnerFilePath;
                  DualFotaConfig fotaConfig = manager.config;
                  // The static chunk size, transmit interval, retry count and flash option are all
                  // written into FotaStep statics before the stages are built, so every stage sees
                  // the same settings.
                  int size = RelayFotaManager.chunkSize;
                  logger.d("AirohaFotaMgr1568Relay", "function = startDualFotaExt(...); Ver:5.3.0.3");
                  logger.d("AirohaFotaMgr1568Relay", "variable = agentFilePath: " + agentPath);
                  logger.d("AirohaFotaMgr1568Relay", "variable = partnerFilePath: " + partnerPath);
                  manager.config = fotaConfig;
                  manager.skipResponseFlag = false;
                  FotaStep.transmitInterval = fotaConfig.transmitInterval;
                  FotaStep.maxRetries = fotaConfig.maxRetries;
                  FotaStep.flashOption = fotaConfig.flashOption;
                  FotaStep.chunkSize = size;
                  // Earlier streams are closed before reopening, so a restart does not leave the
                  // previous files open.
                  RelayFotaManager.closeQuietly(manager.agentInputStream);
                  RelayFotaManager.closeQuietly(manager.partnerInputStream);
                  try {
                     manager.agentInputStream = new FileInputStream(new File(agentPath));
                  } catch (Exception e) {
                     logger.e(e);
                     manager.setErrorMessage(e.getMessage());
                     manager.reportStatus(FotaResult.EXCEPTION);
                     return;
                  }

                  // On failure the agent stream is closed and EXCEPTION is reported, and no stage
                  // queue is built.
                  if (partnerPath != null) {
                     try {
                        manager.partnerInputStream = new FileInputStream(new File(partnerPath));
                     } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        RelayFotaManager.closeQuietly(manager.agentInputStream);
                        manager.setErrorMessage(e.getMessage());
                        manager.reportStatus(FotaResult.EXCEPTION);
                        return;
                     }
                  } else {
                     try {
                        manager.partnerInputStream = new FileInputStream(new File(agentPath));
                     } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        RelayFotaManager.closeQuietly(manager.agentInputStream);
                        manager.setErrorMessage(e.getMessage());
                        manager.reportStatus(FotaResult.EXCEPTION);
                        return;
                     }
                  }

                  // The streams are open, so the dual erase-and-program queue can start.
                  manager.startTwsResumableEraseFota();
                  return;
               }

               logger.d("AirohaFotaMgr1568Relay", "state = Both mFilePath and mBinayFile are null!");
            }

            // TwsCommit starts the ping timer and reports partner progress 100 before
            // onTransferCompleted().
            if (TwsStage.TwsCommit == action) {
               manager.startPingTimerTask();
               List<FotaCallback> callbacks = manager.handlers;
               for (FotaCallback handler : callbacks) {
                  if (handler != null) {
                     handler.onProgressChanged(100, DeviceRole2.PARTNER);
                  }
               }

               for (FotaCallback handler : callbacks) {
                  if (handler != null) {
                     handler.onTransferCompleted();
                  }
               }
            }

            // Role switch without a handover: timers and the long-packet thread stop, then
            // StartRelayTask runs on its own thread.
            if (TwsStage.RoleSwitch == action) {
               manager.logger.d("AirohaFotaMgr1568Relay", "function = doRoleSwitch(): don't need RHO, continue to relay fota");
               manager.stopRespTimers();
               manager.cancelTransfer();
               new Thread(new StartRelayTask(manager)).start();
            }
         }
      }, 1000L);
   }

   public final void notifyError(FotaResult result) {
      // Every failure path ends here; handlers get onFailed with the result.
      this.logger.d("AirohaFotaMgr1568Relay", "function = notifyError: error: " + result.toString());
      for (FotaCallback handler : this.handlers) {
         if (handler != null) {
            handler.onFailed(result);
         }
      }
   }

   @Override
   public final SkipType getStage() {
      return this.skipType;
   }

   /**
    * Sends onRhoCompleted to handlers; isRhoDone calls it before the run is ended as an unexpected
    * RHO.
    */
   public final void notifyCommitSuccess() {
      for (FotaCallback handler : this.handlers) {
         if (handler != null) {
            handler.onRhoCompleted();
         }
      }
   }

   @Override
   public final void setCommitting(boolean isRight) {
      // Stores the flag for isAgentRight and passes it to listeners as the agent channel.
      this.flashOperationAllowed = isRight;
      this.logger.d("AirohaFotaMgr1568Relay", "function = notifyAgentIsRight(" + isRight + ")");
      for (FotaAgentListener listener : this.listeners) {
         if (listener != null) {
            listener.onAgentChannelReceived(isRight);
         }
      }
   }

   public final void notifyDualDeviceState(String state, int stateValue, byte roleId) {
      // The state text, value and role are not passed on; listeners only get onStateQueried.
      for (FotaAgentListener listener : this.listeners) {
         if (listener != null) {
            listener.onStateQueried();
         }
      }
   }

   @Override
   public final void writeData(byte[] info) {
      this.lastState = ByteUtil.bytesToString(info);
      for (FotaAgentListener listener : this.listeners) {
         if (listener != null) {
            listener.onAgentAddressReceived(DeviceRole2.AGENT.getId(), this.lastState);
         }
      }
   }

   public final void queryAfterConnected() {
      // Starts a state query after connecting, unless stages are still queued. The resume flag
      // chooses a dual query ending in fota3.FotaStep(3) or a single one ending in
      // FotaAgentStep(0); both begin with battery and version steps and leave relay filtering off.
      LorvevelLogger logger = this.logger;
      logger.d("AirohaFotaMgr1568Relay", "function = queryAfterConnected()");
      Queue<FotaStage> queue = this.stagesQueue;
      if (queue != null && !queue.isEmpty()) {
         logger.d("AirohaFotaMgr1568Relay", "state = mStagesQueue is not empty");
         return;
      }

      deviceRole = DeviceRole2.AGENT;
      if (this.isCancelledWithResume) {
         this.skipResponseFlag = false;
         logger.d("AirohaFotaMgr1568Relay", "function = queryDualFotaInfo");
         this.renewStageQueue();
         checkRelayFlag = false;
         this.stagesQueue.offer(new GetBatteryStep(this, (byte) 0));
         this.stagesQueue.offer(new GetVersionStep(this, (byte) 0));
         this.stagesQueue.offer(new app.fota3.FotaStep(this, 3));
         this.startPollStageQueue();
      } else {
         this.skipResponseFlag = false;
         logger.d("AirohaFotaMgr1568Relay", "function = querySingleFotaInfo");
         this.renewStageQueue();
         checkRelayFlag = false;
         this.stagesQueue.offer(new GetBatteryStep(this, (byte) 0));
         this.stagesQueue.offer(new GetVersionStep(this, (byte) 0));
         this.stagesQueue.offer(new FotaAgentStep(this, 0));
         this.startPollStageQueue();
      }

      for (FotaCallback handler : this.handlers) {
         if (handler != null) {
            handler.onQueryStarted();
         }
      }
   }

   @Override
   public final boolean isDoingCommit() {
      return this.longPacketMode;
   }

   /**
    * Drains the current queue into a new one, leaving out every stage listed in currentStage's
    * skip list for this type; contains compares with equals. With no list the old queue is
    * returned untouched.
    */
   public final Queue<FotaStage> regenStageQueue(SkipType skip) {
      this.logger.d("AirohaFotaMgr1568Relay", "function = reGenStageQueue(" + skip + ")");
      ConcurrentLinkedQueue<FotaStage> queue = new ConcurrentLinkedQueue<>();
      LinkedList<FotaStep> skipStages = this.currentStage.getSkipStages(skip);
      if (skipStages == null) {
         return this.stagesQueue;
      }

      while (this.stagesQueue.size() > 0) {
         FotaStage stage = this.stagesQueue.poll();
         if (skipStages.contains(stage)) {
            continue;
         }
         queue.add(stage);
      }
      return queue;
   }

   @Override
   public final int getBlockSize() {
      return this.transmitTimeout;
   }

   /**
    * Clears the old queue before replacing it, so any holder of the old reference sees it empty.
    */
   public final void renewStageQueue() {
      this.logger.d("AirohaFotaMgr1568Relay", "function = renewStageQueue()");
      Queue<FotaStage> queue = this.stagesQueue;
      if (queue != null) {
         queue.clear();
      }
      this.stagesQueue = new ConcurrentLinkedQueue<>();
   }

   @Override
   public final FotaFileInfo getFileInfo() {
      return this.fileInfo;
   }

   public final void sendErrorToDevice(byte reason) {
      // Sends type 90, id 7171 with payload {7, mode, reason}, where mode is 3 after a
      // resume-cancel and 1 otherwise. For example, a retry failure without resume sends {7, 1,
      // 2}. It also ends commit mode.
      int mode = this.isCancelledWithResume ? 3 : 1;
      this.isDoingCommit = false;
      CommandPacket command = new CommandPacket((byte) 90, 7171, new byte[]{7, (byte) mode, reason});
      this.transport.writePacket(command.getRaw((byte) 0));
   }

   @Override
   public final void cancelTransfer() {
      ReentrantLock lock = this.longPacketLock;
      try {
         if (lock.tryLock() || lock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
            Thread timer = this.longPacketTimer;
            if (timer != null && timer.isAlive()) {
               this.longPacketTimer.interrupt();
               this.longPacketTimer = null;
               this.logger.d("AirohaFotaMgr1568Relay", "mTimerForLongPacket = null");
            }
         }
      } catch (Exception e) {
         this.logger.e(e);
      } finally {
         if (lock.isHeldByCurrentThread()) {
            lock.unlock();
         }
      }
   }

   /**
    * Looks up the host for the address and registers both listeners under one tag. If no host is
    * found, transport stays null and nothing is registered.
    */
   public final void initTransport(String name) {
      this.hostName = name;
      AbstractHost host = this.linker.getHost(name);
      this.transport = host;
      if (host != null) {
         host.addStateListener("AirohaFotaMgr1568Relay", this.stateListener);
         this.transport.addDataListener("AirohaFotaMgr1568Relay", this.dataListener);
      }
   }

   @Override
   public final void notifyBatteryStatus(byte status, int level) {
      // The status and level are only logged; listeners get onBatteryReceived.
      this.logger.d("AirohaFotaMgr1568Relay", "function = notifyBatteryStatus(" + ByteUtil.byteToHex(status) + "; " + level + ")");
      for (FotaAgentListener listener : this.listeners) {
         if (listener != null) {
            listener.onBatteryReceived();
         }
      }
   }

   public final void setFilePaths(String agentPath, String partnerPath) {
      // The paths are stored before they are checked, so after the exception the fields still hold
      // the rejected paths. A null path skips its check.
      this.agentFilePath = agentPath;
      this.partnerFilePath = partnerPath;
      if (agentPath != null && !new File(this.agentFilePath).exists()) {
         throw new IllegalArgumentException("file(filePath) not found");
      }
      if (this.partnerFilePath != null && !new File(this.partnerFilePath).exists()) {
         throw new IllegalArgumentException("file(relayFilePath) not found");
      }
   }

   @Override
   public final void setTimeout(int interval) {
      this.transmitInterval = interval;
   }

   /**
    * Close failures are ignored; a null stream is skipped.
    */
   static void closeQuietly(InputStream stream) {
      if (stream != null) {
         try {
            stream.close();
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Restarts polling after a commit. stopPingTimerTask takes pingLock again from the same thread,
    * which the reentrant lock allows. Its finally releases one hold and this finally releases the
    * other.
    */
   public final void startPingTimerTask() {
      this.logger.d("AirohaFotaMgr1568Relay", "function = startPingTimerTask()");
      try {
         if (this.pingLock.tryLock() || this.pingLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
            this.stopPingTimerTask();
            this.isBusy = true;
            TwsPingStep.counter.set(0);
            // A partial wake lock keeps the CPU running for at most 600000 ms (10 minutes) while
            // pinging; stopPingTimerTask releases it.
            this.pingTimer = new Timer();
            this.pingTask = new PingTask();
            (this.wakeLock = ((PowerManager) this.context.getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag")).acquire(600000L);
            this.logger.d("AirohaFotaMgr1568Relay", "acquire WakeLock");
            // The first ping goes out after 9 s and then every 9 s at a fixed rate.
            this.pingTimer.scheduleAtFixedRate(this.pingTask, 9000L, 9000L);
         }
      } catch (Exception e) {
         this.logger.e(e);
      } finally {
         if (this.pingLock.isHeldByCurrentThread()) {
            this.pingLock.unlock();
         }
      }
   }

   @Override
   public final DualFotaConfig getDualConfig() {
      return this.config;
   }

   /**
    * Requires a non-empty queue: poll would return null and start() would throw
    * NullPointerException.
    */
   public final void startPollStageQueue() {
      this.logger.d("AirohaFotaMgr1568Relay", "function = startPollStagetQueue()");
      this.isBusy = true;
      this.stagesQueue.size();
      (this.currentStage = this.stagesQueue.poll()).start();
   }

   @Override
   public final int getTimeout() {
      return this.transmitInterval;
   }

   /**
    * Single-device erase-and-program queue. After the erase-status and compare stages, the skip
    * tables can drop work. Compare_stages drops the compare; CompareErase_stages also drops state
    * 512 and the erase; Erase_stages after the compare drops 512 and the erase; All_stages drops
    * everything from 512 up to the write, leaving integrity check, state 529 and the final agent
    * step.
    */
   public final void startResumableEraseProgramFota() {
      this.logger.d("AirohaFotaMgr1568Relay", "function = startResumableEraseProgramFotaV2StorageExt()");
      this.renewStageQueue();
      this.stagesQueue.offer(new app.fota3.FotaStep(this, 0));
      this.stagesQueue.offer(new PrepareStep(this, false));
      this.stagesQueue.offer(new ConnectStep(this));
      FotaStep getEraseStatus = new GetEraseStatusStep(this);
      FotaStep comparePartition = new ComparePartitionStep(this);
      FotaWriteState state512 = new FotaWriteState(this, 512, 0);
      EraseFlashStep eraseFlash = new EraseFlashStep(this);
      FotaWriteState state513 = new FotaWriteState(this, 513, 0);
      FotaWriteState state528 = new FotaWriteState(this, 528, 0);
      WriteFlashStep writeFlash = new WriteFlashStep(this);
      CheckIntegrityStep checkIntegrity = new CheckIntegrityStep(this, (byte) 0);
      FotaWriteState state529 = new FotaWriteState(this, 529, 0);
      FotaAgentStep agentStep = new FotaAgentStep(this, 0);
      getEraseStatus.addSkipStage(SkipType.Compare_stages, comparePartition);
      getEraseStatus.addSkipStage(SkipType.CompareErase_stages, comparePartition);
      getEraseStatus.addSkipStage(SkipType.CompareErase_stages, state512);
      getEraseStatus.addSkipStage(SkipType.CompareErase_stages, eraseFlash);
      comparePartition.addSkipStage(SkipType.Erase_stages, state512);
      comparePartition.addSkipStage(SkipType.Erase_stages, eraseFlash);
      comparePartition.addSkipStage(SkipType.All_stages, state512);
      comparePartition.addSkipStage(SkipType.All_stages, eraseFlash);
      comparePartition.addSkipStage(SkipType.All_stages, state513);
      comparePartition.addSkipStage(SkipType.All_stages, state528);
      comparePartition.addSkipStage(SkipType.All_stages, writeFlash);
      // The queue order is fixed here; the skip stages must be these same objects, since
      // regenStageQueue matches them with contains.
      this.stagesQueue.offer(getEraseStatus);
      this.stagesQueue.offer(comparePartition);
      this.stagesQueue.offer(new app.fota3.FotaStep(this, 1));
      this.stagesQueue.offer(state512);
      this.stagesQueue.offer(eraseFlash);
      this.stagesQueue.offer(state513);
      this.stagesQueue.offer(state528);
      this.stagesQueue.offer(writeFlash);
      this.stagesQueue.offer(checkIntegrity);
      this.stagesQueue.offer(state529);
      this.stagesQueue.offer(agentStep);
      this.startPollStageQueue();
   }

   @Override
   public final boolean isConnected() {
      return this.connected;
   }

   /**
    * A commit or role switch step was answered: the response timer, with the step's timeout,
    * now waits for the disconnect or the RHO notice.
    */
   @Override
   public final void onDelayComplete() {
      isRunning();
   }

   public final void startSendCancelCmd() {
      // Replaces whatever is queued with a single CancelStep that carries the resume flag.
      this.logger.d("AirohaFotaMgr1568Relay", "function = startSendCancelCmd()");
      this.skipResponseFlag = false;
      this.renewStageQueue();
      this.stagesQueue.offer(new CancelStep(this, this.isCancelledWithResume));
      this.startPollStageQueue();
   }

   @Override
   public final void setErrorMessage(String message) {
      // The message is only logged; listeners get onErrorMessage without it.
      this.logger.d("", "fota_step = Error, error = " + message);
      for (FotaAgentListener listener : this.listeners) {
         if (listener != null) {
            listener.onErrorMessage();
         }
      }
   }

   /**
    * A single commit queues a battery check and FotaAgentStep(1), marks commit mode and counts the
    * attempt; the stages' battery threshold comes from getAttempts.
    */
   public final void startSingleCommit(int threshold) {
      this.logger.d("AirohaFotaMgr1568Relay", "function = startSingleCommit(" + threshold + ")");
      this.skipResponseFlag = false;
      this.isDoingCommit = true;
      this.batteryThrd = threshold;
      this.renewStageQueue();
      this.stagesQueue.offer(new GetBatteryStep(this, (byte) 0));
      this.stagesQueue.offer(new FotaAgentStep(this, 1));
      this.stagesQueue.size();
      (this.currentStage = this.stagesQueue.poll()).start();
      ++this.retryCounter;
   }

   @Override
   public final void handleResponse(byte[] states) {
      String state = ByteUtil.toHexString("", states);
      this.logger.d("", "fota_step = agent state: " + state);
      this.notifyDualDeviceState(state, ByteUtil.bytesToU16(states[1], states[0]), DeviceRole2.AGENT.getId());
      this.agentHistoryState = (states[1] & 255) << 8 | states[0] & 255;
      this.logger.d("AirohaFotaMgr1568Relay", "function = handleQueriedStates()");
      this.logger.d("AirohaFotaMgr1568Relay", "state = historyState: " + this.agentHistoryState);
      this.isBusy = false;
      this.hasPendingCommit = false;
      int historyState = this.agentHistoryState;
      new Handler(this.linker.context.getMainLooper()).postDelayed(new RelayActionTask(this, historyState), 1000L);
   }

   /**
    * A dual commit queues a battery check and fota3.FotaStep(2). Like startSingleCommit it raises
    * retryCounter, and RetryTask fails the commit once the count is above 3, that is from the
    * fourth start.
    */
   public final void startTwsCommit(int threshold) {
      this.logger.d("AirohaFotaMgr1568Relay", "function = startTwsCommit(): batteryThrd: " + threshold);
      this.skipResponseFlag = false;
      this.isDoingCommit = true;
      this.batteryThrd = threshold;
      this.renewStageQueue();
      this.stagesQueue.offer(new GetBatteryStep(this, (byte) 0));
      this.stagesQueue.offer(new app.fota3.FotaStep(this, 2));
      this.stagesQueue.size();
      (this.currentStage = this.stagesQueue.poll()).start();
      ++this.retryCounter;
   }

   @Override
   public final AbstractHost getHost() {
      return this.transport;
   }

   /**
    * Dual erase-and-program queue: state writes for agent (last argument 0) and partner (1)
    * surround the erase and the write, then each side gets an integrity check and state 785, and
    * fota3.FotaStep(3) ends the run.
    */
   public final void startTwsResumableEraseFota() {
      this.logger.d("AirohaFotaMgr1568Relay", "function = startTwsResumableEraseFotaV2StorageExt()");
      this.renewStageQueue();
      this.stagesQueue.offer(new FotaAgentStep(this, 3));
      this.stagesQueue.offer(new PrepareStep(this, true));
      this.stagesQueue.offer(new ConnectStep(this));
      FotaStep getEraseStatus = new TwsGetEraseStatusStep(this);
      FotaStep comparePartition = new TwsComparePartitionStep(this);
      app.fota3.FotaStep dualStep = new app.fota3.FotaStep(this, 1);
      FotaAgentStep agentStep = new FotaAgentStep(this, 5);
      FotaWriteState agentState768 = new FotaWriteState(this, 768, 0);
      FotaWriteState partnerState768 = new FotaWriteState(this, 768, 1);
      app.fota.tws.EraseFlashStep eraseFlash = new app.fota.tws.EraseFlashStep(this);
      FotaWriteState agentState769 = new FotaWriteState(this, 769, 0);
      FotaWriteState partnerState769 = new FotaWriteState(this, 769, 1);
      FotaWriteState agentState784 = new FotaWriteState(this, 784, 0);
      app.fota.tws.WriteFlashStep writeFlash = new app.fota.tws.WriteFlashStep(this);
      FotaStep agentCheckIntegrity = new CheckIntegrityStep(this, (byte) 0);
      FotaWriteState agentState785 = new FotaWriteState(this, 785, 0);
      FotaStep partnerCheckIntegrity = new CheckIntegrityStep(this, (byte) 1);
      FotaWriteState partnerState785 = new FotaWriteState(this, 785, 1);
      app.fota3.FotaStep finalStep = new app.fota3.FotaStep(this, 3);
      // WritePartnerStateCheckIntegrity_stages from the agent check drops the partner check and
      // partner state 785; from the partner check it drops only the partner state.
      agentCheckIntegrity.addSkipStage(SkipType.WritePartnerStateCheckIntegrity_stages, partnerCheckIntegrity);
      agentCheckIntegrity.addSkipStage(SkipType.WritePartnerStateCheckIntegrity_stages, partnerState785);
      partnerCheckIntegrity.addSkipStage(SkipType.WritePartnerStateCheckIntegrity_stages, partnerState785);
      // All_stages after the compare drops every stage from agentStep to writeFlash, so the run
      // goes straight to the integrity checks. Sinlge_StateUpdate_stages drops only the dual step
      // and the agent states 768 and 769.
      getEraseStatus.addSkipStage(SkipType.Compare_stages, comparePartition);
      getEraseStatus.addSkipStage(SkipType.Compare_stages, dualStep);
      getEraseStatus.addSkipStage(SkipType.Compare_stages, agentState768);
      getEraseStatus.addSkipStage(SkipType.Compare_stages, agentState769);
      getEraseStatus.addSkipStage(SkipType.CompareErase_stages, comparePartition);
      getEraseStatus.addSkipStage(SkipType.CompareErase_stages, agentStep);
      getEraseStatus.addSkipStage(SkipType.CompareErase_stages, agentState768);
      getEraseStatus.addSkipStage(SkipType.CompareErase_stages, partnerState768);
      getEraseStatus.addSkipStage(SkipType.CompareErase_stages, eraseFlash);
      getEraseStatus.addSkipStage(SkipType.CompareErase_stages, agentState769);
      getEraseStatus.addSkipStage(SkipType.CompareErase_stages, partnerState769);
      comparePartition.addSkipStage(SkipType.Erase_stages, agentStep);
      comparePartition.addSkipStage(SkipType.Erase_stages, agentState768);
      comparePartition.addSkipStage(SkipType.Erase_stages, partnerState768);
      comparePartition.addSkipStage(SkipType.Erase_stages, eraseFlash);
      comparePartition.addSkipStage(SkipType.Erase_stages, agentState769);
      comparePartition.addSkipStage(SkipType.Erase_stages, partnerState769);
      comparePartition.addSkipStage(SkipType.Client_Erase_stages, agentStep);
      comparePartition.addSkipStage(SkipType.Client_Erase_stages, partnerState768);
      comparePartition.addSkipStage(SkipType.Client_Erase_stages, partnerState769);
      comparePartition.addSkipStage(SkipType.All_stages, agentStep);
      comparePartition.addSkipStage(SkipType.All_stages, agentState768);
      comparePartition.addSkipStage(SkipType.All_stages, partnerState768);
      comparePartition.addSkipStage(SkipType.All_stages, eraseFlash);
      comparePartition.addSkipStage(SkipType.All_stages, agentState769);
      comparePartition.addSkipStage(SkipType.All_stages, partnerState769);
      comparePartition.addSkipStage(SkipType.All_stages, agentState784);
      comparePartition.addSkipStage(SkipType.All_stages, writeFlash);
      comparePartition.addSkipStage(SkipType.Sinlge_StateUpdate_stages, dualStep);
      comparePartition.addSkipStage(SkipType.Sinlge_StateUpdate_stages, agentState768);
      comparePartition.addSkipStage(SkipType.Sinlge_StateUpdate_stages, agentState769);
      this.stagesQueue.offer(getEraseStatus);
      this.stagesQueue.offer(comparePartition);
      this.stagesQueue.offer(dualStep);
      this.stagesQueue.offer(agentStep);
      this.stagesQueue.offer(agentState768);
      this.stagesQueue.offer(partnerState768);
      this.stagesQueue.offer(eraseFlash);
      this.stagesQueue.offer(agentState769);
      this.stagesQueue.offer(partnerState769);
      this.stagesQueue.offer(agentState784);
      this.stagesQueue.offer(writeFlash);
      this.stagesQueue.offer(agentCheckIntegrity);
      this.stagesQueue.offer(agentState785);
      this.stagesQueue.offer(partnerCheckIntegrity);
      this.stagesQueue.offer(partnerState785);
      this.stagesQueue.offer(finalStep);
      this.startPollStageQueue();
   }

   @Override
   public final int getPacketSize() {
      return this.batteryThreshold;
   }

   public final void stopPingTimerTask() {
      // Also stops the current stage, so calling it from the disconnect handler or PingTask ends
      // any ping in flight.
      ReentrantLock lock = this.pingLock;
      LorvevelLogger logger = this.logger;
      logger.d("AirohaFotaMgr1568Relay", "function = stopPingTimerTask()");
      try {
         if (lock.tryLock() || lock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
            FotaStage stage = this.currentStage;
            if (stage != null) {
               stage.stop();
            }

            Timer timer = this.pingTimer;
            if (timer != null) {
               timer.cancel();
               this.pingTimer = null;
               this.transport.setDeviceName("LorvevelFOTA");
            }

            TimerTask task = this.pingTask;
            if (task != null) {
               task.cancel();
               this.pingTask = null;
            }

            if (this.wakeLock != null) {
               logger.d("AirohaFotaMgr1568Relay", "release WakeLock");
               this.wakeLock.release();
               this.wakeLock = null;
            }
         }
      } catch (Exception e) {
         logger.e(e);
      } finally {
         if (lock.isHeldByCurrentThread()) {
            lock.unlock();
         }
      }
   }

   @Override
   public final void setPacketSize(int threshold) {
      this.batteryThreshold = threshold;
   }

   /**
    * Cancels both the retry and response timers; if responseLock is not free within 3 s they are
    * left running.
    */
   public final void stopRespTimers() {
      LorvevelLogger logger = this.logger;
      ReentrantLock lock = this.responseLock;
      try {
         if (lock.tryLock() || lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
            Timer retry = this.retryTimer;
            if (retry != null) {
               retry.cancel();
               this.retryTimer = null;
               logger.d("AirohaFotaMgr1568Relay", "timer = cancel mTimerForRetryTask");
            }

            Timer response = this.responseTimer;
            if (response != null) {
               response.cancel();
               this.responseTimer = null;
               logger.d("AirohaFotaMgr1568Relay", "timer = cancel mTimerForRspTimeout");
            }
         }
      } catch (Exception e) {
         logger.e(e);
      } finally {
         if (lock.isHeldByCurrentThread()) {
            lock.unlock();
         }
      }
   }

   @Override
   public final int getProgress() {
      return this.transmitIntervalCount;
   }

   @Override
   public final void setWaiting(boolean enabled) {
      // Switches long-packet mode, which isDoingCommit also reports.
      this.longPacketMode = enabled;
   }

   @Override
   public final InputStream openInputStream() {
      return this.partnerInputStream;
   }

   @Override
   public final void setStage(SkipType skip) {
      this.skipType = skip;
   }

   @Override
   public final int getAttempts() {
      this.logger.d("AirohaFotaMgr1568Relay", "function = getBatteryThrd()");
      this.logger.d("AirohaFotaMgr1568Relay", "variable = mBatteryThrd: " + this.batteryThrd);
      return this.batteryThrd;
   }

   @Override
   public final boolean isAgentRight() {
      return this.flashOperationAllowed;
   }

   @Override
   public final void setResponseCode(byte status) {
      this.connectionStatus = status;
   }

   @Override
   public final InputStream getInputStream() {
      return this.agentInputStream;
   }

   @Override
   public final int getFileSize() {
      return this.maxRetries;
   }

   /**
    * Progress band for notifyOverallProgress: the start percentage and the width added on top.
    */
   public final class Range {
      public final int start;
      public final int span;

      public Range(int start, int span) {
         this.start = start;
         this.span = span;
      }
   }

   /**
    * Each tick either gives up or replaces the queue with one TwsPingStep. The counter goes up on
    * every send and is reset only in startPingTimerTask here; the fourth tick without a reset
    * gives 4 > 3 and reports PING_FAIL.
    */
   public final class PingTask extends TimerTask {
      @Override
      public final void run() {
         RelayFotaManager manager = RelayFotaManager.this;
         LorvevelLogger logger = manager.logger;
         logger.d("AirohaFotaMgr1568Relay", "function = sendPingReq()");
         if (!manager.transport.isConnected()) {
            logger.d("AirohaFotaMgr1568Relay", "error = Device is disconnected, so stop the ping task");
            manager.stopPingTimerTask();
         } else {
            int noRespCount = TwsPingStep.counter.addAndGet(1);
            if (noRespCount > 3L) {
               logger.d("AirohaFotaMgr1568Relay", "error = the No Resp Count of Ping: " + (noRespCount - 1) + " is out of limit");
               manager.stopPingTimerTask();
               manager.reportStatus(FotaResult.PING_FAIL);
            } else {
               FotaStage stage = manager.currentStage;
               if (stage != null) {
                  stage.stop();
               }

               // The new queue holds only the ping, so a stage queued earlier is discarded.
               manager.renewStageQueue();
               if (manager.isCancelledWithResume) {
                  manager.stagesQueue.offer(new TwsPingStep(manager, (byte) 1));
               } else {
                  manager.stagesQueue.offer(new TwsPingStep(manager, (byte) 0));
               }

               manager.startPollStageQueue();
            }
         }
      }
   }

   /**
    * Waits longPacketDelay, counted in 2 ms sleeps, then sends at most one more long-packet
    * command. Afterwards it either retries, if the wait used up the stage's time-out, or arms the
    * response timer for the rest.
    */
   public final class LongPacketTimer extends Thread {
      public volatile boolean stopped = false;

      @Override
      public final void interrupt() {
         RelayFotaManager.this.logger.d("AirohaFotaMgr1568Relay", "timer = LongPacketTimer: interrupt()");
         this.stopped = true;
      }

      @Override
      public final void run() {
         // Thread.run without a Runnable does nothing; the loop below is the real work.
         super.run();
         RelayFotaManager manager = RelayFotaManager.this;
         manager.logger.d("AirohaFotaMgr1568Relay", "timer = LongPacketTimer: run()");
         int elapsed = 0;
         int waited = 0;
         while (!this.stopped) {
            try {
               Thread.sleep(2L);
            } catch (Exception e) {
               manager.logger.e(e);
            }

            if (this.stopped) {
               manager.logger.d("AirohaFotaMgr1568Relay", "timer = LongPacketTimer: return");
               return;
            }

            if (!manager.transport.isConnected()) {
               manager.logger.d("AirohaFotaMgr1568Relay", "timer = LongPacketTimer: disconnected");
               return;
            }

            FotaStage stage = manager.currentStage;
            if (stage == null) {
               manager.logger.d("AirohaFotaMgr1568Relay", "timer = LongPacketTimer: mCurrentStage is null ");
               return;
            }

            // A time-out of 0 or less skips the wait with elapsed 0, and the retry check below
            // then always fires.
            if (stage.getRespTimeout() <= 0) {
               break;
            }

            int delay = manager.longPacketDelay;
            // Each pass adds 2, so 3500 takes 1750 passes. Since each sleep lasts at least 2 ms,
            // the wait is at least 3.5 s.
            if (waited < delay) {
               waited += 2;
               continue;
            }

            // The next command goes only when the queue is not empty and fewer than maxRetries
            // responses are pending.
            elapsed += delay;
            int nextCount = manager.maxRetries - manager.currentStage.getWaitingRespCount();
            if (!manager.currentStage.isCmdQueueEmpty() && nextCount > 0) {
               manager.logger.d("AirohaFotaMgr1568Relay", "timer = LongPacketTimer next_pkt_cmd_count is " + nextCount);
               manager.currentStage.pollCmdQueue();
               manager.logger.d("AirohaFotaMgr1568Relay", "LongPacketTimer: return");
            }
            break;
         }

         // With a 3000 ms time-out, elapsed 3500 is at least 3000, so retryAction runs 1 s later
         // on the main looper. With 6000 ms, the response timer is armed instead.
         if (!this.stopped) {
            if (elapsed >= manager.currentStage.getRespTimeout()) {
               manager.logger.d("AirohaFotaMgr1568Relay", "timer = LongPacketTimer: delay 1000 ms to retryAction");
               new Handler(manager.linker.context.getMainLooper()).postDelayed(new Runnable() {
                  @Override
                  public final void run() {
                     RelayFotaManager.retryAction(RelayFotaManager.this);
                  }
               }, 1000L);
            } else {
               manager.logger.d("AirohaFotaMgr1568Relay", "timer = LongPacketTimer: startRspTimer to retry");
               manager.isRunning();
            }
         }

         manager.logger.d("AirohaFotaMgr1568Relay", "timer = LongPacketTimer: stopped");
      }
   }

   /**
    * Runs 2 s after cancelFota. It resets the static role to AGENT, then queues a CancelStep
    * unless in relay role.
    */
   public final class CancelTask extends TimerTask {
      @Override
      public final void run() {
         RelayFotaManager manager = RelayFotaManager.this;
         manager.logger.d("AirohaFotaMgr1568Relay", "function = CancelTask:run()");
         // The timer is read before the cancel is started, so the timer cancelled below is the one
         // that ran this task.
         Timer timer = manager.cancelTimer;
         RelayFotaManager.deviceRole = DeviceRole2.AGENT;
         if (!manager.isRelayRole) {
            manager.transport.setDeviceName("LorvevelFOTA");
            manager.startSendCancelCmd();
         }

         if (timer != null) {
            timer.cancel();
         }
         manager.cancelTimer = null;
      }
   }

   /**
    * Shared by the retry and response timers. It ignores completed stages, skips a timed-out query
    * with id 7196 (logged as the transmit-interval query) by starting the next stage, and fails a
    * commit whose count is above 3. Everything else goes to retryAction.
    */
   public final class RetryTask extends TimerTask {
      @Override
      public final void run() {
         RelayFotaManager manager = RelayFotaManager.this;
         manager.logger.d("AirohaFotaMgr1568Relay", "function = RetryTask: run()");
         FotaStage stage = manager.currentStage;
         if (stage != null && stage.isCompleted()) {
            return;
         }

         FotaStage current = manager.currentStage;
         LorvevelLogger logger = manager.logger;
         // A timed-out transmit interval query is skipped instead of retried
         if (current != null && current.getRaceId() == 7196) {
            logger.d("AirohaFotaMgr1568Relay", "state = RACE_FOTA_QUERY_TRANSMIT_INTERVAL timeout; skip it!");
            manager.stopRespTimers();
            manager.cancelTransfer();
            FotaStage next = manager.stagesQueue.poll();
            manager.currentStage = next;
            if (next != null) {
               manager.notifyStatus("Started: " + next.getClass().getSimpleName());
               manager.currentStage.start();
            }
            return;
         }

         // The commit check comes after the 7196 check, so a timed-out interval query is skipped
         // even during a commit.
         if (manager.isDoingCommit) {
            logger.d("AirohaFotaMgr1568Relay", "state = mIsDoingCommit is true");
            logger.d("AirohaFotaMgr1568Relay", "variable = mCounterForRhoOrCommit: " + manager.retryCounter);
            if (manager.retryCounter > 3) {
               manager.isDoingCommit = false;
               FotaResult result = FotaResult.COMMIT_FAIL;
               manager.setErrorMessage(result.toString());
               manager.reportStatus(result);
               manager.sendErrorToDevice((byte) 2);
               return;
            }
         }

         RelayFotaManager.retryAction(manager);
      }
   }
}
