/*
 * Distinguishes two update targets: the FOTA image and the file system.
 */
package app.fota2;

public enum FotaTarget {

    Fota,

    FileSystem,
}
