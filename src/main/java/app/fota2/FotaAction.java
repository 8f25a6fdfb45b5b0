/*
 * Enumerates FOTA actions, from starting an update through commit, reset, cancel and completion.
 */
package app.fota2;

public enum FotaAction {
    StartFota,
    RestoreNewFileSystem,
    UpdateNvr,
    Commit,
    Reset,
    Cancel,
    FotaComplete,
    UNKNOWN,
}
