package mmi.flow;

/**
 * Ordinals match the stage numbers in the comments below; UNKNOWN follows Finish at ordinal 11.
 */
public enum ProcessStage {
    // stage 0
    Initialize,
    // stage 1
    AgentQuery,
    // stage 2
    AgentFota,
    // stage 3
    PartnerConnect,
    // stage 4
    PartnerQuery,
    // stage 5
    PartnerFota,
    // stage 6
    Commit,
    // stage 7
    AgentDisconnect,
    // stage 8
    PartnerDisconnect,
    // stage 9
    AgentReconnect,
    // stage 10
    Finish,
    UNKNOWN
}
