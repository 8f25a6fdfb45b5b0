/*
 * Callback for one ProcessStage; the state machine registers one that turns each stage into a
 * message.
 */
package app.fota.state;

import mmi.flow.ProcessStage;

public interface StateListener {
    void onStateUpdate(ProcessStage stage);
}
