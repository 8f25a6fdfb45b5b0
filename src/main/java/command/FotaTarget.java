package command;

/**
 * Selects whether an update targets the FOTA image or the file system.
 */
public enum FotaTarget {
    Fota,
    FileSystem
}
