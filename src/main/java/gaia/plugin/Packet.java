/*
 * Base message type: the vendor is fixed at construction, and subclasses supply the command,
 * payload and id.
 */
package gaia.plugin;

public abstract class Packet {
    public final int vendor;

    public Packet(int vendor) {
        this.vendor = vendor;
    }

    abstract public int getCommand();
    abstract public byte[] getPayload();

    abstract public int getId();
}
