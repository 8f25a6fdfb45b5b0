package lorvevel.statemachine;

import app.host.AbstractHost;

/**
 * How LorvevelStateMachine reaches the host that owns it.
 */
public interface HostCallbacks {
    /**
     * The link is connected and its data channel is set up.
     */
    void onConnected();

    /**
     * The link waits for the device to become connectable.
     */
    void onWaitingConnectable();

    /**
     * The link is down and the host's listeners have been told.
     */
    void onDisconnected();

    AbstractHost getHost();
}
