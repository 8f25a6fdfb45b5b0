/*
 * Names the FOTA requests the code can issue or track: inquiry, erase, write, compare and commit,
 * their TWS partner variants, role switch, cancel, ping and LE link handling, with None first and
 * Unknown last.
 */
package command;

public enum FotaCommand {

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
    Ping,
    Unknown

}
