package command;

/**
 * Lists the states of a FOTA task, from role switch through commit to completion, plus UNKNOWN.
 */
public enum FotaTaskState {
    RoleSwitch,
    StartFota,
    StartNvKeyUpdate,
    TwsCommit,
    FotaComplete,
    UNKNOWN


}
