package app.mmi2;

import app.mmi.MmiManager;

/**
 * MmiStageTask's requests sent to the partner through the agent's relay, written from the calls
 * of app.mmi.MmiManager (as app.mmi.command.MmiStageRelayRequest is for the AB1562 manager).
 * (mgr, variant): 1 reads the user device name, 2 the voice-assistant index, any other the default
 * device name. (mgr, value, variant): 3 reloads NV key value, any other reclaims value bytes.
 */
public final class MmiStageRelayTask extends MmiStageTask {

    public MmiStageRelayTask(MmiManager manager, int variant) {
        super(manager, (short) 0, variant == 1 ? USER_NAME : variant == 2 ? VA_INDEX : DEFAULT_NAME, true);
    }

    public MmiStageRelayTask(MmiManager manager, short value, int variant) {
        super(manager, value, variant == 3 ? RELOAD_NV : RECLAIM_NV, true);
    }
}
