package config;

import appmode.AppMode;

/**
 * Where the device keeps the update image (the partition that the query-partition step reported),
 * commands in flight in long packet mode and how long a response may take.
 */
public final class FotaFileInfo {
    public int partitionAddress;
    public int partitionSize;
    public byte partitionId;
    public int packetInterval = 1;
    public int respTimeout = 5000;
    /**
     * How the device runs the update (AppMode) and the start mode the control picked.
     */
    public AppMode appMode = AppMode.Active;
    public int startMode;
}
