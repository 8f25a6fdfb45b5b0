/*
 * Connects to one remote device over SPP or GATT LE by sending numbered commands and messages to a
 * LorvevelStateMachine, and moves data both ways. Outgoing data is split by the transport into
 * fragments, and each fragment goes to the state machine as its own message. On each connect
 * callback an RxParsingThread starts. It drains chunks queued in pendingCommands, feeds them to
 * the transport parser and hands each finished packet to the data listeners. A broadcast receiver
 * closes the bus when this device's A2DP or LE Audio link drops, or when the adapter powers down.
 * The reopening flag, raised by reopen() and lowered by init() and closeBus(), lets an LE Audio
 * drop pass during a reconnect.
 */
package app.host;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.lorvevel.liblogger.LorvevelLoggerMgr;

import lorvevel.gatt.GattClient;
import lorvevel.statemachine.LorvevelStateBase;
import lorvevel.statemachine.LorvevelStateMachine;
import lorvevel.statemachine.HostCallbacks;
import app.transport.Transport;
import connection.ConnectionParams;
import lorvevel.listeners.AncLogHelper;
import lorvevel.spp.SppLink;

import java.util.Map;
import java.util.Timer;

/**
 * Drives one remote device over SPP or GATT LE through an LorvevelStateMachine. Incoming bytes are
 * parsed on a separate thread, and the bus is closed when this device's A2DP or LE Audio link
 * drops or the adapter powers down.
 */
public final class GeneralHost
        extends AbstractHost {

    /**
     * Built in the constructor from this host's address, the link chosen for the connection type
     * and the callbacks below.
     */
    public final LorvevelStateMachine stateMachine;

    /**
     * Current reader of pendingCommands; onConnected replaces it and stopRxThread sets it to null.
     */
    public RxParsingThread rxThread;
    /**
     * True between reopen() and the next init() or closeBus(); while it is set, an LE Audio
     * disconnect for this device does not close the bus, but an A2DP disconnect still does.
     */
    public boolean reopening;
    /**
     * The constructor replaces this with a tag ending in the device address, so log lines from
     * several hosts can be told apart.
     */
    public String logTag = "GeneralHost";

    public GeneralHost(final Context context, final ConnectionParams param) {
        super(context);
        // The state machine reports link changes through these callbacks, and getHost lets it
        // reach this host.
        HostCallbacks callbacks =
                new HostCallbacks() {
                    @Override
                    public void onConnected() {
                        // The old reader is stopped first, so it cannot take chunks or packets
                        // while the queues below are being cleared.
                        GeneralHost.this.stopRxThread();

                        // Outgoing data left from an earlier session is dropped; a failed clear is
                        // logged and the remaining clears still run.
                        synchronized (GeneralHost.this.outQueue) {
                            try {
                                GeneralHost.this.outQueue.clear();
                            } catch (Exception e) {
                                GeneralHost.this.logger.e(e);
                            }
                        }

                        // Unparsed incoming chunks from before this connection are discarded, so
                        // the new reader starts on fresh input.
                        synchronized (GeneralHost.this.pendingCommands) {
                            try {
                                GeneralHost.this.pendingCommands.clear();
                            } catch (Exception e) {
                                GeneralHost.this.logger.e(e);
                            }
                        }
                        // The transport's partial-packet buffer and its queue of finished packets
                        // are emptied too, so no half-parsed bytes get joined with the new
                        // session's data.
                        Transport transport = GeneralHost.this.dataMode;
                        synchronized (transport.buffer) {
                            try {
                                transport.buffer.clear();
                            } catch (Exception e) {
                                transport.logger.e(e);
                            }
                        }
                        transport = GeneralHost.this.dataMode;
                        synchronized (transport.parsedQueue) {
                            try {
                                transport.parsedQueue.clear();
                            } catch (Exception e) {
                                transport.logger.e(e);
                            }
                        }

                        // A new reader is started only after every queue is empty, and listeners
                        // hear onHostInitialized after it has been started.
                        GeneralHost.this.logger.d(GeneralHost.this.logTag, "state = startRxThread()");
                        (GeneralHost.this.rxThread = new RxParsingThread()).start();

                        GeneralHost.this.stateListeners.notifyHostInitialized();
                    }

                    @Override
                    public void onWaitingConnectable() {
                        // Listeners are notified under the manager's own monitor, the same lock
                        // its notify methods take, so this loop does not interleave with theirs.
                        HostStateListenerMgr stateListeners = GeneralHost.this.stateListeners;
                        stateListeners.logger.d("HostStateListenerMgr", "function = onHostWaitingConnectable()");
                        synchronized (stateListeners) {
                            for (Map.Entry<String, HostStateListener> entry : stateListeners.listeners.entrySet()) {
                                entry.getValue().onHostWaitingConnectable();
                            }
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        // On disconnect only the reader is stopped; queued data stays until the
                        // next onConnected clears it.
                        GeneralHost.this.stopRxThread();
                    }

                    @Override
                    public AbstractHost getHost() {
                        return GeneralHost.this;
                    }
                };
        // The connection parameters are kept as currentState; the receiver compares against its
        // address, and isReady() hands it to the state machine.
        this.currentState = param;
        // retryCount holds the parameters' maxPacketSize and is the first argument writePacket
        // passes to the transport's fragment call.
        this.retryCount = param.maxPacketSize;
        // One logger per device address, shared below with both listener managers, the scheduler
        // and the transport.
        this.logger = LorvevelLoggerMgr.getInstance().getLogger(param.address);
        this.stateListeners.logger = this.logger;
        this.dataListeners.logger = this.logger;
        this.pingHandler.logger = this.logger;

        this.logger.d("GeneralHost",
                "variable = bdAddr: " + param.address + "; linkType: " + param.connectionType);
        this.logTag = ("GeneralHost_" + this.currentState.address);
        this.logger.d(this.logTag, "rename TAG");

        // The physical link depends on the connection type; a type with no case leaves handler
        // unchanged.
        switch (param.connectionType) {
            case SPP:
                this.handler = new SppLink(context);
                break;

            case GATT_LE:
                this.handler = new GattClient(context);
                break;
        }

        // The transport logger is set after setMode, so it lands on the transport in use from then
        // on.
        this.setMode(Transport.Protocol.H4);
        this.dataMode.logger = this.logger;
        this.stateMachine =
                new LorvevelStateMachine(param.address, this.handler, callbacks);
        // This logger is static and shared by every state, so the host constructed last decides
        // where state logs go.
        LorvevelStateBase.logger = this.logger;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                    // A missing state extra defaults to disconnected, so such a broadcast for this
                    // device also closes the bus.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                            BluetoothProfile.STATE_DISCONNECTED);
                    GeneralHost.this.logger.d(GeneralHost.this.logTag,
                            "variable = mA2dpListener: ACTION_CONNECTION_STATE_CHANGED");
                    AncLogHelper.logValue("variable = state: ", state,
                            GeneralHost.this.logger, GeneralHost.this.logTag);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        if (GeneralHost.this.currentState != null) {
                            GeneralHost.this.logger.d(GeneralHost.this.logTag,
                                    "variable = BDA: " + device.getAddress());
                            // Only broadcasts for this host's device count; addresses are compared
                            // ignoring case, so upper- and lower-case forms of one address match.
                            if (device
                                    .getAddress()
                                    .equalsIgnoreCase(GeneralHost.this.currentState.address)) {
                                // Every state other than disconnected is only logged. This branch
                                // closes the bus even while reopening is set.
                                switch (state) {
                                    case BluetoothA2dp.STATE_DISCONNECTED:
                                        GeneralHost.this.logger.d(
                                                GeneralHost.this.logTag,
                                                "state = BluetoothA2dp STATE_DISCONNECTED");
                                        GeneralHost.this.closeBus();
                                        break;
                                }
                            }
                        }
                    }
                } else if (action.equals(
                        "android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED")) {
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                            BluetoothProfile.STATE_DISCONNECTED);
                    GeneralHost.this.logger.d(GeneralHost.this.logTag,
                            "variable = mLeaListener: ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED");
                    AncLogHelper.logValue("variable = state: ", state,
                            GeneralHost.this.logger, GeneralHost.this.logTag);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        if (GeneralHost.this.currentState != null) {
                            GeneralHost.this.logger.d(GeneralHost.this.logTag,
                                    "variable = BDA: " + device.getAddress());
                            if (device.getAddress().equalsIgnoreCase(GeneralHost.this.currentState.address)) {
                                switch (state) {
                                    case BluetoothProfile.STATE_DISCONNECTED:
                                        // While reopening is set, an LE Audio disconnect for this
                                        // device is ignored; once init() or closeBus() clears the
                                        // flag, it closes the bus again.
                                        if (!GeneralHost.this.reopening) {
                                            GeneralHost.this.logger.d(GeneralHost.this.logTag,
                                                    "state = BluetoothLeAudio STATE_DISCONNECTED");
                                            GeneralHost.this.closeBus();
                                        }
                                        break;
                                }
                            }
                        }
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // No device check here, so an adapter power change closes the bus of every
                    // host that receives it. A missing extra reads as STATE_OFF and also closes
                    // the bus.
                    int state = intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.STATE_OFF);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            GeneralHost.this.logger.d(
                                    GeneralHost.this.logTag,
                                    "state = BluetoothAdapter STATE_OFF");
                            GeneralHost.this.closeBus();
                            break;

                        case BluetoothAdapter.STATE_TURNING_ON:
                            GeneralHost.this.logger.d(
                                    GeneralHost.this.logTag,
                                    "state = BluetoothAdapter STATE_TURNING_ON");
                            break;

                        case BluetoothAdapter.STATE_ON:
                            GeneralHost.this.logger.d(
                                    GeneralHost.this.logTag,
                                    "state = BluetoothAdapter STATE_ON");
                            break;

                        // The bus is closed while the adapter is turning off and again at
                        // STATE_OFF; TURNING_ON and ON are only logged.
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            GeneralHost.this.logger.d(
                                    GeneralHost.this.logTag,
                                    "state = BluetoothAdapter STATE_TURNING_OFF");
                            GeneralHost.this.closeBus();
                            break;
                    }
                }
            }
        }, filter);
    }

    @Override
    public boolean isConnected() {
        boolean result = false;
        // Both the state machine and the physical link must exist before the connection flag is
        // consulted; otherwise the result is false.
        if ((this.stateMachine != null) && (this.handler != null)) {
            // The result follows the state machine's hostConnected flag. When it is false, the
            // name of the state on top of the state stack is logged to show where the connection
            // stands.
            if (this.stateMachine.hostConnected) {
                result = true;
            } else {
                LorvevelStateBase.StateHandler stateHandler = this.stateMachine.smHandler;
                String state = (null != stateHandler ? stateHandler.stateStack[stateHandler.stateStackTopIndex].state : null).getName();
                this.logger.d(this.logTag,
                        "variable = currentState getLinkType: " + this.currentState.connectionType);
                AncLogHelper.logString("variable = currentState is ", state, this.logger, this.logTag);
            }
        } else {
            this.logger.d(this.logTag, "state = mStateMachine or mPhysical is null");
        }
        return result;
    }

    @Override
    public boolean isReady() {
        // Starts a connection: the state machine receives the current link parameters and then
        // command 1. If either step throws, state listeners get error 2002 and false is returned.
        // A true result only means the command went out without an exception.
        this.logger.d(this.logTag, "function = openBus()");
        boolean result = true;
        this.logger.d(this.logTag, "function = connect()");
        try {
            LorvevelStateMachine stateMachine = this.stateMachine;
            LorvevelStateBase.logger.d(stateMachine.tag, "function = connect()");
            // The parameters are stored before command 1 is sent, so the command runs with this
            // host's parameters.
            stateMachine.linkParam = this.currentState;
            stateMachine.sendCommand(1);
        } catch (Exception e) {
            result = false;
            this.logger.e(e);
            this.stateListeners.notifyHostError(2002);
        }
        return result;
    }

    @Override
    public void init() {
        this.logger.d(this.logTag, "function = init()");
        // Clearing reopening before command 3 means LE Audio disconnects close the bus again from
        // here on.
        this.reopening = false;
        LorvevelStateMachine stateMachine = this.stateMachine;
        LorvevelStateBase.logger.d(stateMachine.tag, "function = init()");
        stateMachine.sendCommand(3);
    }

    @Override
    public void closeBus() {
        this.logger.d(this.logTag, "function = closeBus()");
        // Clearing reopening first keeps a close during a reconnect from being held back. The
        // close goes out as message 2 built by createMessage, not through sendCommand.
        this.reopening = false;
        LorvevelStateMachine stateMachine = this.stateMachine;
        LorvevelStateBase.logger.d(stateMachine.tag, "function = disconnect()");
        stateMachine.sendMessage(stateMachine.createMessage(2));
    }

    @Override
    public void reopen() {
        this.logger.d(this.logTag, "function = reopen()");
        // Set before command 5, so an LE Audio disconnect that arrives during the reconnect does
        // not close the bus.
        this.reopening = true;
        LorvevelStateMachine stateMachine = this.stateMachine;
        LorvevelStateBase.logger.d(stateMachine.tag, "function = reconnect()");
        stateMachine.sendCommand(5);
    }

    @Override
    public boolean writePacket(byte[] data) {
        boolean result = true;
        // Returns false at once when isConnected() is false, or when the transport's fragment
        // call, given retryCount and data, returns false.
        if (!this.isConnected()) {
            this.logger.e(this.logTag, "error = bus is not opened");
            result = false;
        } else if (!this.dataMode.fragment(this.retryCount, data)) {
            this.logger.e(this.logTag, "error = failed in parseTxDataToPacket");
            result = false;
        } else {
            // Fragments are sent in order. The head of fragmentQueue is read, sent to the state
            // machine as message 4 with the fragment as obj, and only then removed. The loop ends
            // when the queue is empty, so data split into three fragments yields three messages,
            // first to last.
            while (true) {
                Transport transport = this.dataMode;
                int size;
                synchronized (transport.fragmentQueue) {
                    size = transport.fragmentQueue.size();
                }
                if (size <= 0) {
                    break;
                }
                byte[] packet = null;
                synchronized (transport.fragmentQueue) {
                    try {
                        packet = transport.fragmentQueue.get(0);
                    } catch (Exception e) {
                        transport.logger.e(e);
                    }
                }
                LorvevelStateBase stateMachine = this.stateMachine;
                Message message = new Message();
                message.what = 4;
                message.obj = packet;
                stateMachine.sendMessage(message);
                transport = this.dataMode;
                synchronized (transport.fragmentQueue) {
                    try {
                        transport.fragmentQueue.remove(0);
                    } catch (Exception e) {
                        transport.logger.e(e);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void setDataCallback(TxScheduler.TxData callback) {
        TxScheduler scheduler = this.pingHandler;
        // A High item joins highQueue. If the item in flight has the same locker key, its timeout
        // timer is cancelled and it is cleared, so it no longer blocks dispatchNextTx for up to 20
        // seconds.
        switch (callback.getPriority()) {
            case High:
                scheduler.highQueue.add(callback);
                synchronized (scheduler.lock) {
                    TxScheduler.TxData current = scheduler.currentTxData;
                    if (current != null) {
                        if (current.getLockerKey().equals(callback.getLockerKey())) {
                            Timer timer = scheduler.timeoutTimer;
                            if (timer != null) {
                                timer.cancel();
                            }
                            scheduler.currentTxData = null;
                        }
                    }
                }
                break;
            // Middle and Low items are only queued; any item already in flight is left alone.
            case Middle:
                scheduler.middleQueue.add(callback);
                break;
            case Low:
                scheduler.lowQueue.add(callback);
        }

        // Runs for every priority; it returns at once if an item is still in flight.
        scheduler.dispatchNextTx();
    }

    @Override
    public void setDeviceName(String tag) {
        // Releases the in-flight item whose locker key equals tag: its timeout is cancelled and
        // the next item is dispatched. A different key, or no item in flight, leaves the scheduler
        // unchanged.
        TxScheduler txScheduler = this.pingHandler;
        synchronized (txScheduler.lock) {
            if (txScheduler.currentTxData == null) {
                txScheduler.logger.d("LorvevelTxScheduler", "state = mCurrentTxData is null");
            } else if (txScheduler.currentTxData.getLockerKey().equals(tag)) {
                Timer timer = txScheduler.timeoutTimer;
                if (timer != null) {
                    timer.cancel();
                }

                txScheduler.currentTxData = null;
                // dispatchNextTx takes the same lock. Java monitors are reentrant, so calling it
                // while holding the lock does not block.
                txScheduler.dispatchNextTx();
            }
        }
    }

    /**
     * Stops the reader by clearing its running flag, then waits up to one second for it to end.
     * The field is set to null even if the join throws or times out.
     */
    public void stopRxThread() {
        try {
            RxParsingThread thread = this.rxThread;
            if (thread != null) {
                // The field is checked again inside the thread's monitor in case another caller
                // has already cleared it.
                synchronized (thread) {
                    if (this.rxThread != null) {
                        this.logger.d(this.logTag, "state = stopRxThread");
                        this.rxThread.interrupt();
                        this.rxThread.join(1000L);
                    }
                }
            }
        } catch (Exception e) {
            this.logger.e(e);
        }
        this.rxThread = null;
    }

    /**
     * Runs until its flag is cleared. It takes chunks from pendingCommands, feeds each one to the
     * transport parser and passes every finished packet to the data listeners.
     */
    public final class RxParsingThread
            extends Thread {

        public boolean running = true;

        @Override
        public void interrupt() {
            GeneralHost.this.logger.d(GeneralHost.this.logTag, "state = RxParsingThread: interrupt");
            this.running = false;
        }

        @Override
        public void run() {
            GeneralHost.this.logger.d(GeneralHost.this.logTag, "state = RxParsingThread is running");

            // With nothing pending, the thread sleeps 1 ms and checks again, so a new chunk waits
            // roughly that long before it is parsed.
            while (this.running) {
                int size;
                synchronized (GeneralHost.this.pendingCommands) {
                    size = GeneralHost.this.pendingCommands.size();
                }
                if (size == 0) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                        GeneralHost.this.logger.e(e);
                    }
                } else {
                    // Pending chunks are drained one at a time, and running is checked before each
                    // one, so a stop takes effect between chunks.
                    while (true) {
                        if (!this.running) {
                            break;
                        }
                        // An exception anywhere in one chunk's handling is discarded, and the
                        // drain carries on with the next chunk.
                        try {
                            synchronized (GeneralHost.this.pendingCommands) {
                                size = GeneralHost.this.pendingCommands.size();
                            }
                            if (size == 0) {
                                break;
                            }

                            // The head chunk is read and then removed in two separate locked
                            // steps. It is removed before parsing, so a chunk the parser rejects
                            // is not tried again.
                            byte[] data = null;
                            synchronized (GeneralHost.this.pendingCommands) {
                                try {
                                    data = GeneralHost.this.pendingCommands.get(0);
                                } catch (Exception e) {
                                    GeneralHost.this.logger.e(e);
                                }
                            }

                            synchronized (GeneralHost.this.pendingCommands) {
                                try {
                                    GeneralHost.this.pendingCommands.remove(0);
                                } catch (Exception e) {
                                    GeneralHost.this.logger.e(e);
                                }
                            }
                            // A rejected chunk ends this drain; the outer loop then starts over
                            // with the next pending chunk.
                            if (!GeneralHost.this.dataMode.parseInput(data)) {
                                break;
                            }
                            // Deliver every packet completed by this chunk
                            while (true) {
                                // Each finished packet is read from the head of parsedQueue and
                                // dispatched, and only then removed through removeFirstParsed, so
                                // delivery follows queue order.
                                Transport transport = GeneralHost.this.dataMode;
                                synchronized (transport.parsedQueue) {
                                    size = transport.parsedQueue.size();
                                }
                                if (size <= 0) {
                                    break;
                                }
                                transport = GeneralHost.this.dataMode;
                                byte[] parsed = null;
                                synchronized (transport.parsedQueue) {
                                    try {
                                        parsed = transport.parsedQueue.get(0);
                                    } catch (Exception e) {
                                        transport.logger.e(e);
                                    }
                                }

                                GeneralHost.this.dataListeners.dispatchPacket(parsed);
                                GeneralHost.this.dataMode.removeFirstParsed();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
            GeneralHost.this.logger.d(GeneralHost.this.logTag, "state = RxParsingThread is stopped");
        }
    }
}
