/*
 * Names four TWS stage values, with UNKNOWN as the last constant.
 */
package mmi.flow;

public enum TwsStage {
    RoleSwitch,
    StartFota,
    StartNvKeyUpdate,
    TwsCommit,
    UNKNOWN
}
