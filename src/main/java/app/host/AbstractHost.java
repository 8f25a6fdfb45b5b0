package app.host;

import android.content.Context;
import connection.ConnectionParams;
import lorvevel.physical.PhysicalLink;
import app.transport.DelimitedTransport;
import app.transport.H4Transport;
import app.transport.Transport;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;

/**
 * Abstract Host - Base for all connection hosts
 */
public abstract class AbstractHost {

    public boolean enabled = true;
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    // State
    public ConnectionParams currentState;
    public final ArrayList<byte[]> outQueue = new ArrayList<>(5000);
    public final ArrayList<byte[]> pendingCommands = new ArrayList<>(5000);

    // Physical link
    public PhysicalLink handler;
    public final TxScheduler pingHandler = new TxScheduler(new TxScheduler.TxHostCallback() {
        @Override
        public AbstractHost getHost() {
            return AbstractHost.this;
        }
    });
    /**
     * Starts with the same transport that Bypass mode selects.
     */
    public Transport dataMode = new DelimitedTransport(0);

    // Listeners
    public final HostStateListenerMgr stateListeners = new HostStateListenerMgr();
    public final HostDataListenerMgr dataListeners = new HostDataListenerMgr();

    /**
     * Ascii and H5 set dataMode to null, so users of dataMode must check for null after those
     * modes. Any other unlisted mode keeps the current transport.
     */
    public final void setMode(Transport.Protocol mode) {
        switch (mode) {
            case Bypass:
                dataMode = new DelimitedTransport(0);
                break;
            case Ascii:
                logger.e("AbstractHost", "error = not implement yet!!!!!!!!!");
                dataMode = null;
                break;
            case Nmea:
                dataMode = new DelimitedTransport(1);
                break;
            case H4:
                dataMode = new H4Transport();
                break;
            case H5:
                logger.e("AbstractHost", "error = not implement yet!!!!!!!!!");
                dataMode = null;
                break;
            default:
                break;
        }
    }

    /**
     * The context argument is not stored here.
     */
    public AbstractHost(Context ctx) {
        super();
    }

    /**
     * Releases the item in flight on the send scheduler when its locker key equals name.
     */
    public abstract void setDeviceName(String name);

    /**
     * Starts connecting with currentState's params; false only when the request fails.
     */
    public abstract boolean isReady();

    /**
     * Waits for the device to become connectable again, then connects.
     */
    public abstract void reopen();

    /**
     * Sets up the data channel of a connected link; listeners hear onHostInitialized when done.
     */
    public abstract void init();

    /**
     * Write packet to device
     */
    public abstract boolean writePacket(byte[] request);

    /**
     * Queues an item on the send scheduler by its priority.
     */
    public abstract void setDataCallback(TxScheduler.TxData callback);

    /**
     * Disconnect from device
     */
    public abstract void closeBus();

    /**
     * Check if connected
     */
    public abstract boolean isConnected();

    /**
     * Add state listener for host events
     */
    public final boolean addStateListener(String tag, HostStateListener listener) {
        HostStateListenerMgr stateListeners = this.stateListeners;
        // Listeners are keyed by tag. The check and the insert share the manager's lock, so two
        // concurrent adds with the same tag cannot both succeed.
        synchronized (stateListeners) {
            boolean added = false;
            // A null tag, a null listener or a tag that is already registered returns false and
            // keeps the existing listener.
            if (tag != null && listener != null && !stateListeners.listeners.containsKey(tag)) {
                stateListeners.listeners.put(tag, listener);
                stateListeners.logger.d("HostStateListenerMgr", "state = Listener added: ".concat(tag));
                stateListeners.logger.d("HostStateListenerMgr", "state = Listener cnt: " + stateListeners.listeners.entrySet().size());
                added = true;
            }
            return added;
        }
    }

    /**
     * Remove state listener
     */
    public final void removeStateListener(String tag) {
        HostStateListenerMgr stateListeners = this.stateListeners;
        // Removing a tag that is not registered does nothing.
        synchronized (stateListeners) {
            if (stateListeners.listeners.containsKey(tag)) {
                stateListeners.listeners.remove(tag);
                stateListeners.logger.d("HostStateListenerMgr", "state = Listener removed: ".concat(tag));
            }
        }
    }

    /**
     * Add data listener for packet events
     */
    public final boolean addDataListener(String tag, HostDataListener listener) {
        HostDataListenerMgr dataListeners = this.dataListeners;
        // The same lock covers the check and the insert, so one tag keeps only its first listener.
        synchronized (dataListeners) {
            // Only a null listener or a duplicate tag is rejected here. A null tag is not checked
            // in this method.
            if (listener != null && !dataListeners.listeners.containsKey(tag)) {
                dataListeners.listeners.put(tag, listener);
                dataListeners.logger.d("HostDataListenerMgr", "state = Listener added: ".concat(tag));
                return true;
            }
        }
        return false;
    }

    /**
     * Remove data listener
     */
    public final void removeDataListener(String tag) {
        HostDataListenerMgr dataListeners = this.dataListeners;
        synchronized (dataListeners) {
            if (dataListeners.listeners.containsKey(tag)) {
                dataListeners.listeners.remove(tag);
                dataListeners.logger.d("HostDataListenerMgr", "state = Listener removed: ".concat(tag));
            }
        }
    }
    public int retryCount;
}
