/*
 * Enumerates the opcodes of the FOTA command set. These cover state queries, transactions,
 * partition erase, compare and write, commit, battery reads and link settings. Many have a
 * single-device form and a Tws-prefixed form, and the list runs from None to Unknown.
 */
package app.fota2;

public enum FotaOpcode {
    None,

    InquiryFota,

    QueryState,

    StartTranscation,

    CheckIntegrity,

    Commit,

    ErasePartition,

    WriteFlash,

    GetEraseStatus,

    ComparePartition,

    WriteState,

    CheckAgentChannel,

    GetAgentClientVersion,

    GetAvaDst,

    GetBatery,

    TwsGetBatery,

    TwsQueryState,

    TwsStartTranscation,

    TwsGetEraseStatus,

    TwsComparePartition,

    TwsErasePartition,

    TwsWriteFlash,

    RoleSwitch,

    TwsCommit,

    TwsQueryPartition,

    TwsWriteState,

    Start,

    TwsActiveFotaPreparation,

    Cancel,

    GetModelName,

    GetLeLinkStatus,

    SetLeConnectionParam,

    GetRofsVersion,

    Unknown,
}
