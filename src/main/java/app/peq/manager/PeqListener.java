package app.peq.manager;

import app.peq.data.PeqUiData;
import app.peq.data.PeqUiExtData;

/**
 * What PeqManager reports to a PEQ control.
 */
public interface PeqListener {
    /**
     * UI data of a group, or null when it could not be read.
     */
    void onLoadPeqUiData(PeqUiData peqUiData);

    void onLoadPeqUiExtData(PeqUiExtData peqUiExtData);

    void onLoadBackupPeqSubContent();

    void onActionCompleted(PeqManager.PeqCommand action);

    void onActionError(PeqManager.PeqCommand action);

    /**
     * @param from the name of the stage that got no response
     */
    void onResponseTimeout(String from);
}
