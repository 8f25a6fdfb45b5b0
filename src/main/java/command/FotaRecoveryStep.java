package command;

/**
 * Lists the FOTA recovery steps, from restarting FOTA through file-system restore, NV key update
 * and commit to completion.
 */
public enum FotaRecoveryStep {
    RestartFota,
    NeedToUpdateReconnectNvKey,
    StartFota,
    RestoreOldFileSystem,
    RestoreNewFileSystem,
    RestartNvKeyUpdate,
    Commit,
    FotaComplete,
    UNKNOWN
}
