/*
 * Drives a firmware-over-the-air update round as a chain of states fed by stage reports from a
 * FotaManager2. The constructor registers a listener that posts each reported ProcessStage as
 * message 16, resolves the agent and partner hosts, adds the nine states and queues the start-up
 * message with Idle as the initial state. Each state's enter() starts one manager action, and
 * processMessage() picks the next state from the reported stage; Finish sends every state except
 * Idle back to Idle. A non-agent goes Idle, AgentQuery, AgentFota, AgentCommit, Reconnection,
 * Final, while an agent also passes through partner connect, query and update before committing.
 */
package app.fota.state;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.gatt.GattClient;
import lorvevel.linker.LorvevelLinker;
import lorvevel.statemachine.LorvevelStateBase;
import connection.BleConnection;
import app.host.AbstractHost;
import app.host.HostStateListener;
import device.DeviceRole2;
import fota.FotaManager2;
import fota.FotaResult;
import mmi.flow.ProcessStage;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Ids each transition posts on exit: 1 into AgentQuery, 2 into AgentFota, 3 into
 * ConnectLeaPartner, 4 into PartnerQuery or PartnerFota, 6 into AgentCommit, 7 into Reconnection,
 * 8 into Final, 0 into Idle after Finish.
 */
public final class FotaStateMachine extends LorvevelStateBase {
    /**
     * Each state is one instance created here, so transitionTo targets and addState calls refer to
     * the same objects, and per-state fields keep their values between visits until enter() resets
     * them.
     */
    public final IdleState idleState = new IdleState();
    public final AgentQueryState agentQueryState = new AgentQueryState();
    public final AgentFotaState agentFotaState = new AgentFotaState();
    public final ConnectLeaPartnerState connectLeaPartnerState = new ConnectLeaPartnerState();
    public final PartnerQueryState partnerQueryState = new PartnerQueryState();
    public final PartnerFotaState partnerFotaState = new PartnerFotaState();
    public final AgentCommitState agentCommitState = new AgentCommitState();
    public final ReconnectionState reconnectionState = new ReconnectionState();
    public final FinalState finalState = new FinalState();
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    public final FotaManager2 fotaManager;
    /**
     * Chooses dual rather than single queries and updates and whether the partner states are
     * visited; nothing in this class assigns it.
     */
    public boolean isAgent = false;

    /**
     * Set when AgentFotaState sees PartnerFota and cleared on each entry to AgentQueryState; while
     * set, an agent leaves AgentCommitState on the agent's disconnect alone.
     */
    public boolean isTwsResume = false;

    /**
     * Waits for the devices to drop after the update is committed, recording which side has
     * disconnected.
     */
    public final class AgentCommitState extends BaseState {
        public boolean agentDisconnected = false;
        public boolean partnerDisconnected = false;

        {
            stateName = "AgentCommitState";
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d("LorvevelLeaFotaStateMachine", "AgentCommitState message: " + message.what + ", obj: " + message.obj);
            if (pendingMessageId > 0) {
                deferMessage(message);
                logger.d("LorvevelLeaFotaStateMachine", "AgentCommitState _exitMsgID:" + pendingMessageId);
            } else {
                // The disconnect flags accumulate over several messages and are cleared only in
                // enter().
                if (message.what == 16 && message.obj == ProcessStage.AgentDisconnect) {
                    agentDisconnected = true;
                } else if (message.what == 16 && message.obj == ProcessStage.PartnerDisconnect) {
                    partnerDisconnected = true;
                }
                // Reconnection needs, as agent, both sides gone, or only the agent gone when
                // isTwsResume is set; as non-agent, only the agent gone. Example: agent role,
                // AgentDisconnect then PartnerDisconnect, and the second message meets the first
                // clause. The test runs on every message, whatever its stage.
                if ((isAgent && agentDisconnected && partnerDisconnected) || (isAgent && isTwsResume && agentDisconnected)|| (!isAgent && agentDisconnected)) {
                    pendingMessageId = 7;
                    transitionTo(reconnectionState);
                }
                if (message.what == 16 && message.obj == ProcessStage.Finish) {
                    pendingMessageId = 0;
                    transitionTo(idleState);
                }
                logger.d("LorvevelLeaFotaStateMachine", "AgentCommitState msg HANDLED");
            }
            return true;
        }

        @Override
        public final void enter() {
            super.enter();
            agentDisconnected = false;
            partnerDisconnected = false;
            // Both roles start the ping timer; only the agent also changes host, priority and
            // mode.
            if (isAgent) {
                // switchHost(AGENT) runs before the priority requests so they reach the agent's
                // client, since PartnerQueryState may have left the partner as current host; the
                // handler must be a GattClient or the cast throws ClassCastException.
                fotaManager.switchHost(DeviceRole2.AGENT);
                ((GattClient) fotaManager.currentHost.handler).setConnectionPriority(2);
                ((GattClient) fotaManager.currentHost.handler).setConnectionPriority(0);
                fotaManager.dualDeviceMode = false;
                fotaManager.startPingTimer();
            } else {
                fotaManager.startPingTimer();
            }
        }
    }

    /**
     * Runs a single-device update on the partner, which PartnerQueryState made the current host,
     * and moves to commit when PartnerFota is reported.
     */
    public final class PartnerFotaState extends BaseState {
        {
            stateName = "PartnerFotaState";
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d("LorvevelLeaFotaStateMachine", "PartnerFotaState message: " + message.what);
            if (pendingMessageId > 0) {
                deferMessage(message);
                logger.d("LorvevelLeaFotaStateMachine", "PartnerFotaState _exitMsgID:" + pendingMessageId);
            } else {
                // Priority 2 is requested on the current client before committing; unlike enter(),
                // no request for 0 follows it.
                if (message.what == 16 && message.obj == ProcessStage.PartnerFota) {
                    ((GattClient) fotaManager.currentHost.handler).setConnectionPriority(2);
                    pendingMessageId = 6;
                    transitionTo(agentCommitState);
                } else if (message.what == 16 && message.obj == ProcessStage.Finish) {
                    pendingMessageId = 0;
                    transitionTo(idleState);
                }
                logger.d("LorvevelLeaFotaStateMachine", "PartnerFotaState msg HANDLED");
            }
            return true;
        }

        @Override
        public final void enter() {
            super.enter();
            ((GattClient) fotaManager.currentHost.handler).setConnectionPriority(2);
            ((GattClient) fotaManager.currentHost.handler).setConnectionPriority(0);
            // dualDeviceMode is set true only here; AgentFotaState and the agent branch of
            // AgentCommitState set it back to false.
            fotaManager.dualDeviceMode = true;
            fotaManager.startSingleFotaFromPath();
        }
    }

    /**
     * Makes the partner the current host and queries its single-device update info; a PartnerQuery
     * report moves on to PartnerFotaState.
     */
    public final class PartnerQueryState extends BaseState {
        {
            stateName = "PartnerQueryState";
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d("LorvevelLeaFotaStateMachine", "PartnerQueryState message: " + message.what);
            if (pendingMessageId > 0) {
                deferMessage(message);
                logger.d("LorvevelLeaFotaStateMachine", "PartnerQueryState _exitMsgID:" + pendingMessageId);
            } else {
                if ((message.what == 16) && (message.obj == ProcessStage.PartnerQuery)) {
                    // Each check requires what 16, so the id posted on exit, here 4, is only
                    // logged by the next state.
                    pendingMessageId = 4;
                    transitionTo(partnerFotaState);
                } else if (message.what == 16 && message.obj == ProcessStage.Finish) {
                    pendingMessageId = 0;
                    transitionTo(idleState);
                }
                logger.d("LorvevelLeaFotaStateMachine", "PartnerQueryState msg HANDLED");
            }
            return true;
        }

        @Override
        public final void enter() {
            super.enter();
            fotaManager.switchHost(DeviceRole2.PARTNER);
            ((GattClient) fotaManager.currentHost.handler).setConnectionPriority(2);
            ((GattClient) fotaManager.currentHost.handler).setConnectionPriority(0);
            fotaManager.querySingleFotaInfo();
        }
    }

    /**
     * Opens or reuses the link to the partner address chosen in the constructor, then waits for
     * the manager to report PartnerConnect.
     */
    public final class ConnectLeaPartnerState extends BaseState {
        {
            stateName = "ConnectLeaPartnerState";
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d("LorvevelLeaFotaStateMachine", "ConnectLeaPartnerState message: " + message.what);
            if (pendingMessageId > 0) {
                deferMessage(message);
                logger.d("LorvevelLeaFotaStateMachine", "ConnectLeaPartnerState _exitMsgID:" + pendingMessageId);
            } else {
                if ((message.what == 16) && (message.obj == ProcessStage.PartnerConnect)) {
                    pendingMessageId = 4;
                    transitionTo(partnerQueryState);
                } else if (message.what == 16 && message.obj == ProcessStage.Finish) {
                    pendingMessageId = 0;
                    transitionTo(idleState);
                }
                logger.d("LorvevelLeaFotaStateMachine", "ConnectLeaPartnerState msg HANDLED");
            }
            return true;
        }

        @Override
        public final void enter() {
            super.enter();
            FotaManager2 manager = fotaManager;
            LorvevelLogger managerLogger = manager.logger;
            ReentrantLock lock = manager.respLock;
            boolean locked = false;
            try {
                // tryLock() takes a free lock at once; otherwise the thread waits up to 3 s. If
                // respLock is still held, enter() returns without connecting or reporting an
                // error, and the state waits for a stage.
                if (lock.tryLock() || lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                    locked = true;
                    managerLogger.d("LorvevelLeaFotaMgr", "function = connectLeaPartnerDevice");
                    // The partner listener, keyed by the manager's log tag, is passed only when a
                    // new link is opened.
                    HashMap<String, HostStateListener> listeners = new HashMap<>();
                    listeners.put("LorvevelLeaFotaMgr", manager.partnerListener);
                    // reuse an existing partner host, otherwise open a new link
                    if (manager.transportFactory.mNameHostMap.containsKey(manager.partnerFilePath)) {
                        manager.partnerHost = manager.transportFactory.getHost(manager.partnerFilePath);
                    } else {
                        manager.partnerHost = manager.transportFactory.connect(new BleConnection(manager.partnerFilePath), listeners);
                    }
                    // A null host from either branch is reported as ABNORMALLY_DISCONNECTED; this
                    // state does not transition on its own, so what happens next depends on the
                    // stage the manager reports.
                    if (manager.partnerHost == null) {
                        manager.notifyError(FotaResult.ABNORMALLY_DISCONNECTED);
                    }
                }
            } catch (Exception e) {
                // Exceptions inside the try, including an interrupt while waiting for the lock,
                // are logged and not rethrown.
                managerLogger.e(e);
            } finally {
                // Unlock only when this call acquired the lock; unlocking a ReentrantLock the
                // thread does not hold throws IllegalMonitorStateException.
                if (locked) {
                    lock.unlock();
                }
            }
        }


    }

    /**
     * Starts the agent's update: a dual update under respLock when isAgent, otherwise a single
     * update from the stored path.
     */
    public final class AgentFotaState extends BaseState {
        {
            stateName = "AgentFotaState";
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d("LorvevelLeaFotaStateMachine", "AgentFotaState message: " + message.what);
            if (pendingMessageId > 0) {
                deferMessage(message);
                logger.d("LorvevelLeaFotaStateMachine", "AgentFotaState _exitMsgID:" + pendingMessageId);
            } else {
                // On AgentFota the agent goes on to connect the partner, while a non-agent has no
                // partner to update and goes straight to commit.
                if ((message.what == 16) && (message.obj == ProcessStage.AgentFota)) {
                    if (isAgent) {
                        ((GattClient) fotaManager.currentHost.handler).setConnectionPriority(2);
                        pendingMessageId = 3;
                        transitionTo(connectLeaPartnerState);
                    } else {
                        pendingMessageId = 6;
                        transitionTo(agentCommitState);
                    }

                } else if ((message.what == 16) && (message.obj == ProcessStage.PartnerFota)) {
                    logger.d("LorvevelLeaFotaStateMachine", "mIsTwsResume:" + isTwsResume);
                    isTwsResume = true;
                    pendingMessageId = 6;
                    transitionTo(agentCommitState);
                } else if (message.what == 16 && message.obj == ProcessStage.Finish) {
                    pendingMessageId = 0;
                    transitionTo(idleState);
                }
                logger.d("LorvevelLeaFotaStateMachine", "AgentFotaState msg HANDLED");
            }
            return true;
        }

        @Override
        public final void enter() {
            super.enter();
            ((GattClient) fotaManager.currentHost.handler).setConnectionPriority(2);
            ((GattClient) fotaManager.currentHost.handler).setConnectionPriority(0);
            // dualDeviceMode is false during the agent's own update in both roles.
            fotaManager.dualDeviceMode = false;
            if (isAgent) {
                LorvevelLogger managerLogger = fotaManager.logger;
                ReentrantLock lock = fotaManager.respLock;
                boolean locked = false;
                try {
                    // Waits up to 5 s for respLock; if it stays held, no update starts and nothing
                    // is reported.
                    if (lock.tryLock() || lock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                        locked = true;
                        String filePath = fotaManager.filePath;
                        // fotaRunning is set only when a path exists; with a null path only a log
                        // line is written and the state waits for a stage.
                        if (filePath != null) {
                            fotaManager.fotaRunning = true;
                            fotaManager.startDualFotaExt(filePath, fotaManager.dualFotaConfig, FotaManager2.defaultBufferSize);
                        } else {
                            managerLogger.d("LorvevelLeaFotaMgr", "state = Both mFilePath and mBinayFile are null!");
                        }
                    }
                } catch (Exception e) {
                    managerLogger.e(e);
                } finally {
                    if (locked) {
                        lock.unlock();
                    }
                }
            } else {
                fotaManager.startSingleFotaFromPath();
            }
        }
    }

    /**
     * Queries update info again after reconnection, dual or single by role, and returns to Idle on
     * Finish.
     */
    public final class FinalState extends BaseState {
        {
            stateName = "FinalState";
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d("LorvevelLeaFotaStateMachine", "FinalState message: " + message.what);
            if (pendingMessageId > 0) {
                deferMessage(message);
                logger.d("LorvevelLeaFotaStateMachine", "FinalState _exitMsgID:" + pendingMessageId);
            } else {
                if (message.what == 16 && message.obj == ProcessStage.Finish) {

                    pendingMessageId = 0;
                    transitionTo(idleState);
                }
                logger.d("LorvevelLeaFotaStateMachine", "FinalState msg HANDLED");
            }
            return true;
        }

        @Override
        public final void enter() {
            super.enter();
            pendingMessageId = -1;
            if (isAgent) {
                fotaManager.queryDualFotaInfo();
            } else {
                fotaManager.querySingleFotaInfo();
            }
        }
    }

    /**
     * Starts an update round by querying the agent's update info, dual or single by role.
     */
    public final class AgentQueryState extends BaseState {
        {
            stateName = "AgentQueryState";
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d("LorvevelLeaFotaStateMachine", "AgentQueryState message: " + message.what);
            if (pendingMessageId > 0) {
                deferMessage(message);
                logger.d("LorvevelLeaFotaStateMachine", "AgentQueryState _exitMsgID:" + pendingMessageId);
            } else {
                if (message.what == 16 && message.obj == ProcessStage.AgentQuery) {
                    pendingMessageId = 2;
                    transitionTo(agentFotaState);
                } else if (message.what == 16 && message.obj == ProcessStage.AgentFota) {
                    if (isAgent) {
                        pendingMessageId = 3;
                        transitionTo(connectLeaPartnerState);
                    }
                } else if (message.what == 16 && message.obj == ProcessStage.Finish) {
                    pendingMessageId = 0;
                    transitionTo(idleState);
                }
                logger.d("LorvevelLeaFotaStateMachine", "AgentQueryState msg HANDLED");
            }
            return true;
        }

        @Override
        public final void enter() {
            super.enter();
            // Cleared at the start of each round so a skip taken in an earlier round does not
            // change the commit rule.
            isTwsResume = false;
            ((GattClient) fotaManager.currentHost.handler).setConnectionPriority(2);
            ((GattClient) fotaManager.currentHost.handler).setConnectionPriority(0);
            if (isAgent) {
                fotaManager.queryDualFotaInfo();
            } else {
                fotaManager.querySingleFotaInfo();
            }
        }
    }

    /**
     * Resting state that reacts only to Initialize; Finish is not handled here, so it is only
     * logged.
     */
    public final class IdleState extends BaseState {
        {
            stateName = "IdleState";
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d("LorvevelLeaFotaStateMachine", "IdleState message: " + message.what);
            if (pendingMessageId > 0) {
                deferMessage(message);
                logger.d("LorvevelLeaFotaStateMachine", "IdleState _exitMsgID:" + pendingMessageId);
            } else {
                if (message.what == 16 && message.obj == ProcessStage.Initialize) {
                    pendingMessageId = 1;
                    transitionTo(agentQueryState);
                }
                logger.d("LorvevelLeaFotaStateMachine", "IdleState msg HANDLED");
            }
            return true;
        }

        @Override
        public final void enter() {
            super.enter();
            // An agent resets the current host to the agent on each return to Idle, so its next
            // round starts on the agent's link.
            if (isAgent) {
                fotaManager.switchHost(DeviceRole2.AGENT);
            }
        }
    }

    /**
     * Waits for AgentReconnect after the disconnects seen in AgentCommitState, then moves to
     * FinalState; enter() starts no manager action.
     */
    public final class ReconnectionState extends BaseState {
        {
            stateName = "ReconnectionState";
        }

        @Override
        public final synchronized boolean processMessage(Message message) {
            logger.d("LorvevelLeaFotaStateMachine", "ReconnectionState message: " + message.what);
            if (pendingMessageId > 0) {
                deferMessage(message);
                logger.d("LorvevelLeaFotaStateMachine", "ReconnectionState _exitMsgID:" + pendingMessageId);
            } else {
                if ((message.what == 16)
                        && (message.obj == ProcessStage.AgentReconnect)) {
                    pendingMessageId = 8;
                    transitionTo(finalState);
                } else if (message.what == 16 && message.obj == ProcessStage.Finish) {
                    pendingMessageId = 0;
                    transitionTo(idleState);
                }
                logger.d("LorvevelLeaFotaStateMachine", "ReconnectionState msg HANDLED");
            }
            return true;
        }

        @Override
        public final void enter() {
            super.enter();
        }
    }

    /**
     * Base for every state: logs entry and exit and, on exit, posts the id the leaving state chose
     * to the machine's own handler.
     */
    public class BaseState extends LorvevelStateBase.State {
        public volatile String stateName = "BaseState";
        /**
         * -1 means no transition is pending and nothing is posted on exit; a positive id marks a
         * transition already requested, during which processMessage defers incoming messages; 0,
         * set on Finish, is posted on exit but defers nothing. Example: AgentQueryState sets 2, so
         * message 2 is posted when it exits.
         */
        public volatile int pendingMessageId = -1;

        @Override
        public void enter() {
            logger.d("LorvevelLeaFotaStateMachine", "enter " + stateName);
            // Reset on every entry so a value left from this state's last visit neither defers new
            // messages nor is posted again.
            pendingMessageId = -1;
        }

        @Override
        public final void exit() {
            logger.d("LorvevelLeaFotaStateMachine", "exit " + stateName);
            if (pendingMessageId >= 0) {
                logger.d("LorvevelLeaFotaStateMachine", "sendMessage " + pendingMessageId);
                LorvevelStateBase stateMachine = FotaStateMachine.this;
                Message message = Message.obtain(stateMachine.smHandler, pendingMessageId);
                Handler targetHandler = stateMachine.smHandler;
                // Nothing is posted if the handler is null.
                if (targetHandler != null) {
                    targetHandler.sendMessage(message);
                }
            }
        }
    }

    public FotaStateMachine(FotaManager2 manager) {
        super("LorvevelLeaFotaStateMachine");
        // stage updates from the manager are posted as message 16
        StateListener stateListener = state -> {
            logger.d("LorvevelLeaFotaStateMachine", "onStateUpdate action: " + state);
            Message message = new Message();
            message.what = 16;
            message.obj = state;
            // The listener reads smHandler on each call, so a report arriving while it is null is
            // dropped rather than thrown.
            Handler targetHandler = smHandler;
            if (targetHandler != null) {
                targetHandler.sendMessage(message);
            }
        };
        this.fotaManager = manager;
        // Adding to the manager's stateObservers is what links its stage reports to this machine.
        if (!manager.stateObservers.contains(stateListener)) {
            manager.stateObservers.add(stateListener);
        }

        // addresses of the connected LE Audio devices
        LorvevelLinker linker = manager.transportFactory;
        LorvevelLogger linkerLogger = linker.logger;
        linkerLogger.d("LorvevelLinker", "function = getLEADeviceAddress()");
        String[] leaAddresses;
        // Without BLUETOOTH_CONNECT, no address list is read.
        if (ContextCompat.checkSelfPermission(linker.context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
            BluetoothLeAudio leAudio = linker.leAudio;
            // A missing LE Audio proxy or an empty device list gives null, the same as a missing
            // permission.
            if (leAudio != null && leAudio.getConnectedDevices().size() != 0) {
                int size = linker.leAudio.getConnectedDevices().size();
                leaAddresses = new String[size];
                for (int i = 0; i < size; i++) {
                    BluetoothDevice device = linker.leAudio.getConnectedDevices().get(i);
                    leaAddresses[i] = device.getAddress();
                }
            } else {
                linkerLogger.d("LorvevelLinker", "warning = getLEADeviceAdddress() return null");
                leaAddresses = null;
            }
        } else {
            leaAddresses = null;
        }
        // The configured address is stored as agentFilePath and used as the key to look up the
        // agent host.
        String agentAddress = manager.agentFilePath = manager.deviceConfig.address;
        AbstractHost agentHost = manager.transportFactory.getHost(agentAddress);
        manager.agentHost = agentHost;
        LorvevelLogger managerLogger = manager.logger;
        // Listeners are attached only when a host already exists for that address; otherwise
        // agentHost stays null and currentHost is set to null as well.
        if (agentHost != null) {
            agentHost.addStateListener("LorvevelLeaFotaMgr", manager.agentListener);
            manager.agentHost.addDataListener("LorvevelLeaFotaMgr", manager.agentPacketHandler);
            managerLogger.d("LorvevelLeaFotaMgr", "variable = mAgentAddress : " + manager.agentFilePath);
        }
        // the partner is the connected LE Audio device that is not the agent
        if (leaAddresses != null) {
            // Keeps the last address that differs, ignoring case, from the agent's; with the agent
            // and one partner connected, in either order, the partner's address wins. If none
            // differs or the list is null, partnerFilePath keeps its previous value.
            for (int i = 0; i < leaAddresses.length; i++) {
                if (!leaAddresses[i].equalsIgnoreCase(manager.agentFilePath)) {
                    manager.partnerFilePath = leaAddresses[i];
                }
            }
        }
        // partnerHost may be null here; ConnectLeaPartnerState later reuses or opens the link for
        // this same address.
        manager.partnerHost = manager.transportFactory.getHost(manager.partnerFilePath);
        managerLogger.d("LorvevelLeaFotaMgr", "variable = mPartnerAddress : " + manager.partnerFilePath);
        // The agent is the current host for the first states; switchHost changes it later.
        manager.currentHost = manager.agentHost;


        // Each state is added with no parent passed, as these addState calls take only the state.
        addState(idleState);
        addState(agentQueryState);
        addState(agentFotaState);
        addState(connectLeaPartnerState);
        addState(partnerQueryState);
        addState(partnerFotaState);
        addState(agentCommitState);
        addState(reconnectionState);
        addState(finalState);

        LorvevelStateBase.StateHandler smHandler = this.smHandler;
        smHandler.initialState = idleState;

        // size the state stacks by the deepest state hierarchy
        HashMap<LorvevelStateBase.State, LorvevelStateBase.StateHandler.StateInfo> stateInfoMap = smHandler.stateInfo;
        // Depth counts a state plus its chain of parents; a state whose parent is null has depth
        // 1, so if no state has a parent both stacks get length 1.
        int maxDepth = 0;
        for (LorvevelStateBase.StateHandler.StateInfo stateInfo : stateInfoMap.values()) {
            int depth = 0;
            while (stateInfo != null) {
                stateInfo = stateInfo.parent;
                depth++;
            }
            if (maxDepth < depth) {
                maxDepth = depth;
            }
        }
        smHandler.stateStack = new LorvevelStateBase.StateHandler.StateInfo[maxDepth];
        smHandler.tempStateStack = new LorvevelStateBase.StateHandler.StateInfo[maxDepth];

        // fill the temporary stack from the initial state up through its parents
        LorvevelStateBase.StateHandler.StateInfo current = stateInfoMap.get(smHandler.initialState);
        int count = 0;
        // tempStateStackCount is rewritten before each null check, so it ends equal to the number
        // of entries stored; Idle with no parent stores one entry and leaves the count at 1.
        while (true) {
            smHandler.tempStateStackCount = count;
            if (current == null) {
                break;
            }
            smHandler.tempStateStack[count] = current;
            current = current.parent;
            count++;
        }
        // -1 marks the active stack as empty when applyTempStateStack runs.
        smHandler.stateStackTopIndex = -1;
        smHandler.applyTempStateStack();
        // The start-up message -2 goes to the front of the queue, so it is handled before any
        // stage message the listener has already posted.
        smHandler.sendMessageAtFrontOfQueue(smHandler.obtainMessage(-2, LorvevelStateBase.StateHandler.initObject));
    }
}
