/*
 * Enumerates FOTA steps; it matches FotaAction except that TwsCommit takes the place of Commit.
 */
package app.fota2;

public enum FotaStep {
	StartFota,
	RestoreNewFileSystem,
	UpdateNvr,
	TwsCommit,
    Reset,
    Cancel,
    FotaComplete,
    UNKNOWN
}
