package config;

/**
 * Where the device keeps the update image: the partition that the query-partition step reported.
 */
public final class FotaFileInfo {
    public int partitionAddress;
    public int partitionSize;
    public byte partitionId;
}
