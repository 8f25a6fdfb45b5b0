/*
 * Gives each device role a fixed one-byte id; UNKNOWN stores 0xFF, which getId returns as -1.
 */
package device;

public enum DeviceRole2 {
    AGENT(0),
    PARTNER(1),
    BOTH(2),
    UNKNOWN((byte)0xFF);

    private final byte id;
    DeviceRole2(int id) {
        this.id = (byte)id;
    }
    public byte getId() {
        return id;
    }
}
