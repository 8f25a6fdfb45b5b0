package app.mmi2;

import app.mmi.MmiManager;

/**
 * NvKeyWriteTask on the partner, through the agent's relay: (mgr) reads the partner's firmware
 * info, (mgr, key, data) writes one of its NV keys.
 */
public final class NvKeyPartnerWriteTask extends NvKeyWriteTask {

    public NvKeyPartnerWriteTask(MmiManager manager) {
        super(manager, true, 0, null, true);
    }

    public NvKeyPartnerWriteTask(MmiManager manager, int key, byte[] data) {
        super(manager, false, key, data, true);
    }
}
