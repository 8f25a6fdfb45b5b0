/*
 * Sets up the generic stage task as type 1, the host audio save status stage, with its own tag and
 * the relay flag turned on.
 */
package app.peq;

import app.peq.manager.PeqManager;

public final class PeqStageHostAudioSaveStatusRelay extends PeqStageTask {

    public PeqStageHostAudioSaveStatusRelay(PeqManager peqManager) {
        // stage 1: host audio save status
        super(peqManager, 1);
        tag = PeqStageHostAudioSaveStatusRelay.class.getSimpleName();
        relay = true;
    }
}
