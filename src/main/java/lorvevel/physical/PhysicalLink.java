package lorvevel.physical;

import com.lorvevel.liblogger.LorvevelLogger;

import connection.ConnectionParams;

/**
 * The link under a host (GATT or SPP), driven by LorvevelStateMachine. The int results are 0 for
 * done or queued, otherwise an error code (3001 bad parameters, 3002 not connected, 3003 already
 * connected).
 */
public abstract class PhysicalLink {

    /**
     * 0 for SPP, 1 for GATT.
     */
    public final int linkType;
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    protected PhysicalLink(int linkType) {
        this.linkType = linkType;
    }

    public abstract int open(ConnectionParams params);

    public abstract int close();

    public abstract int write(byte[] data);

    /**
     * Sets up the data channel once connected; success is reported through the listeners.
     */
    public abstract int initialize();

    /**
     * Watches for the device to become connectable again, then reports it to the listeners.
     */
    public abstract void startCheckConnectable();

    public abstract void stopCheckConnectable();
}
