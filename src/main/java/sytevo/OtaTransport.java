/*
 * Base transport that registers PendingCommand objects for replies and leaves the sending itself
 * to subclasses through sendCommand. It also holds the more-frame flag and count that
 * FirmwareUpdater uses to pace windowed uploads.
 */
package sytevo;

import java.util.ArrayList;

public abstract class OtaTransport {

    public final ArrayList sentCommands = new ArrayList();
    public final ArrayList pendingCommands = new ArrayList();
    public boolean inMoreFrameMode = false;
    public int moreFrameCount = 0;
    public boolean enabled = true;

    public final PendingCommand createCommand() {
        PendingCommand pendingCommand = new PendingCommand();
        pendingCommand.expectedIds = new int[]{0, 1, 2, 0xA};
        pendingCommand.payload = new byte[]{};

        synchronized (this) {
            pendingCommands.add(pendingCommand);
        }

        return pendingCommand;
    }
    
    public abstract void sendCommand(final String name, final byte[] data) throws Exception;
}
