package app.peq;

import app.peq.manager.PeqManager;
import packet2.CommandPacket;

/**
 * Writes the PEQ subset (the EQ record list) back to its NV key. category is the index the
 * callers give (0 or 1); it only names the stage.
 */
public class PeqCategoryCommand extends PeqCommand {

    public final int category;

    public PeqCategoryCommand(PeqManager peqManager, int category) {
        super(peqManager);
        this.category = category;
        this.tag = "PeqStageSavePeqSubset" + category;
        this.commandId = 0x0A01;
    }

    @Override
    public CommandPacket createPacket() {
        return createWritePacket(peqData.peqSubsetKey, peqData.peqSubset);
    }

    @Override
    public void parsePayload(int groupOpcode, byte[] payload, byte status, int len) {
        if (status == 0) {
            completed = true;
        } else {
            failed = true;
        }
    }
}
