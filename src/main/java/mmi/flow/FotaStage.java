/*
 * Lists seven FOTA stages whose ordinals match the numbered comments 0 to 6, followed by UNKNOWN.
 */
package mmi.flow;

public enum FotaStage {
    // 0
    RestartFota,
    // 1
    NeedToUpdateReconnectNvKey,
    // 2
    StartFota,
    // 3
    RestoreOldFileSystem,
    // 4
    RestoreNewFileSystem,
    // 5
    RestartNvKeyUpdate,
    // 6
    Commit,
    UNKNOWN
}
