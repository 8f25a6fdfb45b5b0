/*
 * Builds a non-volatile write command from an opcode and a payload and queues it on the outgoing
 * queue inherited from BaseCommand. The constructor uses mode to pick the name, the ids and the
 * relay fields. run builds the same ModePacket for every mode, and enqueue then reads mode again
 * to decide whether that packet is wrapped. Because of this, mode has to stay fixed from
 * construction onward.
 */
package app.device.command;

import command.base.BaseCommand;
import fota.manager.FotaManager;
import packet.DataPacket;
import packet.ModePacket;
import packet2.CommandPacket;

public final class WriteNvCommand extends BaseCommand {

    public final byte[] payload;
    public final int opcode;
    public final int mode;

    public WriteNvCommand(final FotaManager fotaManager,
                          final int opcode,
                          final byte[] payload,
                          final int mode) {
        super(fotaManager);
        this.mode = mode;
        // Mode 1 is the only relay case. Mode 0 and every other value take the default plain write
        // ids, 0xA01 and 0x5B.
        switch (mode) {
            default:
                name = "WriteNV";
                cmdId = 0xA01;
                cmdType = 0x5B;
                break;
            case 1:
                // Mode 1 sends the write through the relay
                name = "WriteNVRelay";
                cmdId = 0xD01;
                cmdType = 0x5D;
                relayId = 0xA01;
                relayType = 0x5B;
                relay = true;
                break;
        }

        this.opcode = opcode;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                enqueue(new ModePacket(opcode, payload));
                break;
            default:
                enqueue(new ModePacket(opcode, payload));
                break;
        }
    }

    /**
     * Mode 0 queues the packet unchanged. Any other mode queues the DataPacket returned by wrap
     * instead. In both cases the object that was queued is the one stored in pending under name.
     */
    public void enqueue(final CommandPacket packet) {
        switch (mode) {
            case 0:
                outgoing.offer(packet);
                pending.put(name, packet);
                break;
            default:
                final DataPacket wrapped = wrap(packet);
                outgoing.offer(wrapped);
                pending.put(name, wrapped);
                break;
        }
    }
}
