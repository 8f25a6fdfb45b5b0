/*
 * Runs a physical link, either SPP or GATT, through connecting, a readiness check, the connected
 * phase and teardown as a message-driven state machine, with ActiveState as the initial and
 * fallback state. The link listeners registered in the constructor turn link events into message
 * codes: the connected callbacks send 12, the disconnected callbacks 22 and the reconnect
 * callbacks 1. Received bytes go straight into the host's pendingCommands. A state that moves on
 * stores a follow-up code in pendingCode, and its exit() sends that code so the state being
 * entered acts on it. For example, 1 in ActiveState becomes 11, and 11 makes ConnectingState call
 * physical.open. The disconnect teardown runs when code 22 reaches ActiveState, which closes the
 * link, clears the host's transmit queues and notifies listeners.
 */
package lorvevel.statemachine;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import lorvevel.gatt.GattClient;
import connection.ConnectionParams;
import lorvevel.gatt.GattCallbacks;
import lorvevel.gatt.GattListenerManager;
import lorvevel.physical.PhysicalLink;
import lorvevel.spp.SppLink;
import lorvevel.spp.SppListener;
import lorvevel.spp.SppListenerMgr;
import app.host.AbstractHost;
import app.host.HostStateListener;
import app.host.HostStateListenerMgr;
import app.host.TxScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public final class LorvevelStateMachine extends LorvevelStateBase {
    public final ActiveState activeState;
    public final ConnectingState connectingState;
    public final ConnectedState connectedState;
    public final CheckReadyState checkReadyState;
    public final IdleState idleState;
    public final RetryDisconnectState retryDisconnectState;
    /**
     * The link that every state opens, writes to, initializes or closes; whether it is an SppLink
     * or a GattClient decides which listener the constructor registers.
     */
    public final PhysicalLink physical;
    public final HostCallbacks hostCallbacks;
    /**
     * ConnectingState reads this on code 11, and the GATT callbacks read it, all without a null
     * check, so it must be assigned before any connect is requested. onConnectable rewrites its
     * address fields in place.
     */
    public ConnectionParams linkParam;
    /**
     * SPP links keep this value. For GATT links the constructor appends the scope, and the tag
     * then also serves as the listener key.
     */
    public String tag = "LorvevelStateMachine";
    /**
     * Shared retry limit for ConnectingState and RetryDisconnectState. Both compare retryCount
     * with it using >, but at different points, so opens get four attempts and closes get three.
     */
    public final int maxRetries = 2;
    /**
     * Set true only when ConnectedState handles 12, and set false only when ActiveState handles
     * 22.
     */
    public volatile boolean hostConnected = false;

    /**
     * pendingCode carries a message code across a transition: a state sets it and then calls
     * transitionTo, and exit() sends it as a message when it is 0 or more. -1 means nothing is
     * pending.
     */
    public abstract class BaseState extends State {
        /**
         * Each state keeps its own counter; only ConnectingState and RetryDisconnectState
         * increment it.
         */
        public volatile int retryCount = 0;
        public volatile int pendingCode = -1;

        /**
         * Clears the pending code and restores the full retry budget each time enter() runs.
         */
        @Override
        public void enter() {
            pendingCode = -1;
            retryCount = 0;
        }
        @Override
        public void exit() {
            if (pendingCode >= 0) {
                // Because it is sent from exit(), the code is handled after this state has been
                // left, which is how the target state receives its first instruction.
                sendMessage(createMessage(pendingCode));
            }
        }
    }

    public final class ActiveState extends BaseState {
        @Override
        public boolean processMessage(Message message) {
            // While a code above zero is pending, every message is deferred. The test is > 0, so a
            // pending code of 0, which CheckReadyState sets, defers nothing.
            if (pendingCode > 0) {
                deferMessage(message);
                return true;
            }

            switch (message.what) {
                // Code 5 goes through IdleState as 51, which only starts
                // physical.startCheckConnectable().
                case 5:
                    pendingCode = 51;
                    transitionTo(idleState);
                    break;
                // Code 1 becomes 11 in ConnectingState, which performs the actual open.
                case 1:
                    pendingCode = 11;
                    transitionTo(connectingState);
                    break;
                // Other states move here with pendingCode 22 so that this branch runs after the
                // transition. The code can also arrive directly while this state is current.
                case 22:
                    hostConnected = false;
                    physical.close();
                    HostCallbacks callbacks = hostCallbacks;
                    TxScheduler scheduler = callbacks.getHost().pingHandler;
                    scheduler.logger.d("LorvevelTxScheduler", "function = clear()");
                    // Holds scheduler.lock while cancelling the timeout timer and emptying the
                    // current item and all three priority queues. An exception is only logged, so
                    // the listener notification below still runs.
                    synchronized (scheduler.lock) {
                        try {
                            Timer timer = scheduler.timeoutTimer;
                            if (timer != null) {
                                timer.cancel();
                            }
                            scheduler.currentTxData = null;
                            scheduler.highQueue.clear();
                            scheduler.middleQueue.clear();
                            scheduler.lowQueue.clear();
                        } catch (Exception e) {
                            scheduler.logger.e(e);
                        }
                    }
                    HostStateListenerMgr mgr = callbacks.getHost().stateListeners;
                    mgr.logger.d("HostStateListenerMgr", "function = onHostDisconnected()");
                    // Listeners are called while mgr's monitor is held, after hostConnected is
                    // already false and the link is closed.
                    synchronized (mgr) {
                        for (Map.Entry<String, HostStateListener> entry : mgr.listeners.entrySet()) {
                            entry.getValue().onHostDisconnected();
                        }
                    }
                    callbacks.onDisconnected();
                    break;
            }
            return true;
        }
    }

    public final class ConnectingState extends BaseState {
        @Override
        public boolean processMessage(Message message) {
            if (pendingCode > 0) {
                deferMessage(message);
                return true;
            }

            switch (message.what) {
                case 11:
                    logger.d(tag, "state = mPhysical.open() type: " + linkParam.connectionType.toString());
                    int ret = physical.open(linkParam);
                    logger.d(tag, "state = ret: " + ret);
                    // On 0 nothing more happens here; the state only moves on when code 12
                    // arrives, which the link listeners send on connect.
                    if (ret != 0) {
                        // 3003 counts as success: 12 is sent at once instead of waiting for a
                        // connected callback.
                        if (ret == 3003) {
                            logger.d(tag, "state = GATT_ALREADY_CONNECTED");
                            sendMessage(createMessage(12));
                            break;
                        }
                        // The limit is checked before the increment. With maxRetries 2, failures
                        // at retryCount 0, 1 and 2 retry, and the failure at 3 gives up. Open is
                        // therefore tried four times before 22 hands teardown to ActiveState.
                        if (ret != 0 && retryCount > maxRetries) {
                            logger.d(tag, "error = out of retry limit");
                            pendingCode = 22;
                            transitionTo(activeState);
                            break;
                        }
                        logger.d(tag, "state = retry connect");
                        ++retryCount;
                        try {
                            // The sleep runs inside processMessage, so no other message is handled
                            // during the 500 ms pause; the retry is then queued as a fresh 11.
                            Thread.sleep(500);
                        } catch (Exception e) {
                            logger.e(e);
                        }
                        sendMessage(createMessage(11));
                    }
                    break;
                // A disconnect request during connecting goes to RetryDisconnectState, which
                // closes the link and retries the close if it fails.
                case 2:
                    pendingCode = 21;
                    transitionTo(retryDisconnectState);
                    break;
                // 12 is passed on through pendingCode so that ConnectedState performs the
                // host-connected notification.
                case 12:
                    pendingCode = 12;
                    transitionTo(connectedState);
                    break;
            }
            return true;
        }
    }

    public final class ConnectedState extends BaseState {
        @Override
        public boolean processMessage(Message message) {
            if (pendingCode > 0) {
                deferMessage(message);
                return true;
            }

            switch (message.what) {
                // Reached when CheckReadyState forwards 32 after the link reports it is
                // initialized.
                case 32:
                    hostCallbacks.onConnected();
                    break;
                // Code 4 carries the bytes to send in message.obj; anything else there fails the
                // cast.
                case 4:
                    byte[] data = (byte[]) message.obj;
                    physical.write(data);
                    break;
                case 22:
                    pendingCode = 22;
                    transitionTo(activeState);
                    break;
                // deferMessage keeps this message 3 queued so it is seen again after the move,
                // while 31 tells CheckReadyState to run physical.initialize().
                case 3:
                    pendingCode = 31;
                    deferMessage(message);
                    transitionTo(checkReadyState);
                    break;
                case 2:
                    pendingCode = 21;
                    transitionTo(retryDisconnectState);
                    break;
                case 12:
                    // hostConnected is set before the listeners are called, so a listener reading
                    // it sees true.
                    hostConnected = true;
                    HostStateListenerMgr mgr = hostCallbacks.getHost().stateListeners;
                    mgr.logger.d("HostStateListenerMgr", "function = onHostConnected()");
                    synchronized (mgr) {
                        for (Map.Entry<String, HostStateListener> entry : mgr.listeners.entrySet()) {
                            entry.getValue().onHostConnected();
                        }
                    }
                    break;
            }
            return true;
        }
    }

    public final class CheckReadyState extends BaseState {
        @Override
        public boolean processMessage(Message message) {
            if (pendingCode > 0) {
                deferMessage(message);
                return true;
            }

            switch (message.what) {
                case 31:
                    // A nonzero result is reported as a host error and the state returns to
                    // ConnectedState with no pending code. On 0 the state stays here until 32, 0,
                    // 2 or 22 arrives.
                    int ret = physical.initialize();
                    if (ret != 0) {
                        hostCallbacks.getHost().stateListeners.notifyHostError(ret);
                        transitionTo(connectedState);
                    }
                    break;
                case 32:
                    pendingCode = 32;
                    transitionTo(connectedState);
                    break;
                case 22:
                    pendingCode = 22;
                    transitionTo(activeState);
                    break;
                // The SPP error and GATT failure callbacks send 0 while this state is on top.
                // IdleState then closes the link and returns to ActiveState without code 22, so
                // the teardown and the disconnect notifications are skipped on this path.
                case 0:
                    pendingCode = 0;
                    transitionTo(idleState);
                    break;
                case 2:
                    pendingCode = 21;
                    transitionTo(retryDisconnectState);
                    break;
            }
            return true;
        }
    }

    public final class RetryDisconnectState extends BaseState {
        @Override
        public boolean processMessage(Message message) {
            if (pendingCode > 0) {
                deferMessage(message);
                return true;
            }

            switch (message.what) {
                case 22:
                    pendingCode = 22;
                    transitionTo(activeState);
                    break;
                case 21:
                    // Unlike ConnectingState, the limit is checked before trying. Close runs at
                    // retryCount 0, 1 and 2, and the 21 handled at 3 gives up with 22, so at most
                    // three closes are attempted.
                    if (retryCount > maxRetries) {
                        pendingCode = 22;
                        transitionTo(activeState);
                    } else if (physical.close() != 0) {
                        logger.d(tag, "state = retry disconnect");
                        ++retryCount;
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            logger.e(e);
                        }
                        sendMessage(createMessage(21));
                    }
                    break;
            }
            return true;
        }
    }

    public final class IdleState extends BaseState {
        @Override
        public boolean processMessage(Message message) {
            if (pendingCode > 0) {
                deferMessage(message);
                return true;
            }

            switch (message.what) {
                // Every branch except 51 closes the link before leaving.
                case 1:
                    physical.close();
                    pendingCode = 11;
                    transitionTo(connectingState);
                    break;
                case 2:
                    physical.close();
                    pendingCode = 22;
                    transitionTo(activeState);
                    break;
                // 51 only starts the connectable check. A later 1, sent by the ready-to-reconnect
                // or connectable callback, moves on to ConnectingState.
                case 51:
                    physical.startCheckConnectable();
                    break;
                // Unlike 2, this returns to ActiveState with no pending code, so ActiveState's 22
                // teardown does not run.
                case 0:
                    physical.close();
                    transitionTo(activeState);
                    break;
            }
            return true;
        }
    }

    /**
     * The listener fields declared below are already set when this body runs, because field
     * initializers run before the constructor body.
     */
    public LorvevelStateMachine(String scope, PhysicalLink physical, HostCallbacks hostCallbacks) {
        super(scope);
        activeState = new ActiveState();
        connectingState = new ConnectingState();
        connectedState = new ConnectedState();
        checkReadyState = new CheckReadyState();
        idleState = new IdleState();
        retryDisconnectState = new RetryDisconnectState();

        this.physical = physical;
        this.hostCallbacks = hostCallbacks;

        addState(activeState);
        addState(connectingState);
        addState(connectedState);
        addState(checkReadyState);
        addState(retryDisconnectState);
        addState(idleState);

        smHandler.initialState = activeState;

        // Only SppLink and GattClient get a listener here; this class registers none for any other
        // PhysicalLink.
        if (SppLink.class.isInstance(physical)) {
            SppLink spp = (SppLink) physical;
            SppListenerMgr mgr = spp.listenerMgr;
            synchronized (mgr) {
                if (!mgr.listeners.contains("LorvevelStateMachine")) {
                    mgr.listeners.put("LorvevelStateMachine", mSppListener);
                }
            }
        } else if (GattClient.class.isInstance(physical)) {
            // For GATT, the scope-specific tag serves as both the log tag and the registration
            // key, so machines with different scopes each register on one GattClient.
            this.tag = "LorvevelStateMachine_" + scope;
            this.logger.d(tag, "rename TAG");
            GattClient gatt = (GattClient) physical;
            GattListenerManager mgr = gatt.listeners;
            synchronized (mgr) {
                if (tag != null && !mgr.listeners.contains(tag)) {
                    mgr.listeners.put(tag, mGattListener);
                    mgr.logger.d("GattListenerMgr", "state = Listener added: ".concat(tag));
                    mgr.logger.d("GattListenerMgr", "variable = Listener count = " + mgr.listeners.size());
                }
            }
        }

        // Size the state stacks by the deepest state chain, fill them from the initial state and start the handler
        StateHandler handler = smHandler;
        if (handler != null) {
            HashMap<State, StateHandler.StateInfo> stateInfo = handler.stateInfo;
            int maxDepth = 0;
            for (StateHandler.StateInfo info : stateInfo.values()) {
                // Depth counts the state itself and each parent: a state with no parent has depth
                // 1. The deepest chain sets both array sizes.
                int depth = 0;
                while (info != null) {
                    info = info.parent;
                    depth++;
                }
                if (maxDepth < depth) {
                    maxDepth = depth;
                }
            }
            handler.stateStack = new StateHandler.StateInfo[maxDepth];
            handler.tempStateStack = new StateHandler.StateInfo[maxDepth];
            StateHandler.StateInfo current = stateInfo.get(handler.initialState);
            int count = 0;
            // Fills tempStateStack from the initial state up through its parents. The count is
            // stored before each null check, so tempStateStackCount ends equal to the number of
            // entries.
            while (true) {
                handler.tempStateStackCount = count;
                if (current == null) {
                    break;
                }
                handler.tempStateStack[count] = current;
                current = current.parent;
                count++;
            }
            handler.stateStackTopIndex = -1;
            handler.applyTempStateStack();
            // Message -2 with StateHandler.initObject goes to the front of the queue, so it is
            // handled before any message sent earlier.
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(-2, StateHandler.initObject));
        }
    }

    /**
     * Turns SPP link events into message codes for whichever state is current; data chunks bypass
     * the states.
     */
    private SppListener mSppListener = new SppListener() {

        @Override
        public void onSppInitialized() {
            logger.d(tag,"function = onSppInitialized");
            // 32 moves CheckReadyState on to ConnectedState.
            sendMessage(createMessage(32));
        }

        @Override
        public void onSppWaitingReady() {
            logger.d(tag,"function = onSppWaitingReady");
            hostCallbacks.onWaitingConnectable();
        }

        @Override
        public void onSppReadyToReconnect() {
            logger.d(tag,"function = onSppReadyToReconnect");
            // Only ActiveState and IdleState act on 1.
            sendMessage(createMessage(1));
        }

        @Override
        public void onSppConnected() {
            logger.d(tag,"function = onSppConnected");
            // ConnectingState handles 12 by moving to ConnectedState, and ConnectedState handles
            // it with the host-connected notification.
            sendMessage(createMessage(12));
        }

        @Override
        public void onSppDisconnected() {
            logger.d(tag,"function = onSppDisconnected");
            // ConnectedState, CheckReadyState and RetryDisconnectState pass 22 on to ActiveState,
            // and ActiveState handles it directly. ConnectingState and IdleState ignore it.
            sendMessage(createMessage(22));
        }

        @Override
        public void onSppDataReceived(byte[] chunk) {
            AbstractHost host = hostCallbacks.getHost();
            // Appends while holding the queue's own monitor; if the add fails, the failure is
            // logged and the chunk is dropped.
            synchronized (host.pendingCommands) {
                try {
                    host.pendingCommands.add(chunk);
                } catch (Exception e) {
                    host.logger.e(e);
                }
            }
        }

        @Override
        public void onSppError() {
            logger.d(tag,"function = onSppError: 2002");
            StateHandler handler = smHandler;
            // Reads the state at the top of the handler's stack. The readiness check is aborted
            // through 0 only when that state is CheckReadyState, but code 2002 is reported in
            // every case.
            if((handler == null ? null : handler.stateStack[handler.stateStackTopIndex].state).getName().equals("CheckReadyState")) {
                sendMessage(createMessage(0));
            }
            hostCallbacks.getHost().stateListeners.notifyHostError(2002);
        }

    };

    /**
     * GATT counterpart of the SPP listener: it sends the same 12, 22 and 1 codes and also reports
     * timeouts and MTU changes to the host.
     */
    private GattCallbacks mGattListener = new GattCallbacks() {
        @Override
        public void onConnected() {
            logger.d(tag, "function = onGattConnected");
            sendMessage(createMessage(12));
        }

        @Override
        public void onDisconnected() {
            logger.d(tag, "function = onGattDisconnected");
            sendMessage(createMessage(22));
        }

        @Override
        public void onServicesDiscovered(String connectionId) {
            logger.d(tag, "function = onGattServicesDiscovered");
        }

        @Override
        public void onTxRxInitialized() {
            logger.d(tag, "function = onGattTxRxInitialized");
            sendCommand(32);
        }

        @Override
        public void onScanning() {
            logger.d(tag, "function = onGattWaitingReady");
            hostCallbacks.onWaitingConnectable();
        }

        @Override
        public void onConnectable(String addr) {
            logger.d(tag, "function = onGattReadyToReconnect");
            logger.d(tag, "variable = mLinkParam.getLinkAddress(): " + linkParam.address);
            logger.d(tag, "variable = bdAddr: " + addr);
            // A different address, compared ignoring case, is saved in previousAddress first. Both
            // branches then store the reported string, so a difference only in case changes the
            // address's spelling without touching previousAddress. The 1 sent next reconnects
            // using this linkParam.
            if (!linkParam.address.equalsIgnoreCase(addr)) {
                linkParam.previousAddress = linkParam.address;
                linkParam.address = addr;
            } else {
                linkParam.address = addr;
            }
            sendMessage(createMessage(1));
        }

        @Override
        public void onWriteDone() {

        }

        @Override
        public void onFailed(int status) {
            logger.d(tag, "function = onGattFailed: " + status);
            StateHandler handler = smHandler;
            // Same check as the SPP error path, but the reported code is the GATT status.
            if((handler == null ? null : handler.stateStack[handler.stateStackTopIndex].state).getName().equals("CheckReadyState")) {
                sendMessage(createMessage(0));
            }
            hostCallbacks.getHost().stateListeners.notifyHostError(status);
        }

        @Override
        public void onCharacteristicRead(String connectionId) {}

        @Override
        public void onTimeout() {
            logger.d(tag, "function = onGattTaskTimeout: " + linkParam.address);
            // A timeout only reports 3020 to the host listeners; no message is sent, so the
            // current state does not change.
            hostCallbacks.getHost().stateListeners.notifyHostError(3020);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            logger.d(tag, "function = onGattCharacteristicChanged");
            // Notified values go into the same pendingCommands queue as SPP chunks.
            byte[] value = characteristic.getValue();
            AbstractHost host = hostCallbacks.getHost();
            synchronized (host.pendingCommands) {
                try {
                    host.pendingCommands.add(value);
                } catch (Exception e) {
                    host.logger.e(e);
                }
            }
        }

        @Override
        public void onMtuChanged(int mtu) {
            logger.d(tag, "function = onGattMtuChanged: " + mtu);
            // Subtracts the 3-byte ATT header, so an MTU of 23 gives a payload of 20. the host's write
            // size (its retryCount field) is only ever lowered here, never raised.
            final int payload = mtu - 3;
            AbstractHost host = hostCallbacks.getHost();
            if (payload < host.retryCount) {
                host.retryCount = payload;
            }
        }

        @Override
        public void onPhyUpdated() {}

        @Override
        public void onDescriptorDone() {}

        @Override
        public void onReadDone() {}
    };

}
