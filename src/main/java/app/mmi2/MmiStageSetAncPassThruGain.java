/*
 * Sends a 16-bit gain value, with an optional trailing type byte, and reports the value the device
 * echoes back. buildRequest writes 0 and 15, then the two bytes of the gain, then the suffix
 * unless it is -1, and queues the packet under the command's name. onResponse checks that the
 * reply is for the same command and carries the echoed 0, 15 prefix. It then passes the returned
 * value either to every listener's onScheduleChanged or to notifyShortTrigger, depending on
 * broadcast.
 */
package app.mmi2;

import com.lorvevel.liblogger.LorvevelLogger;
import app.mmi.MmiListener;
import app.mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import bytes.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

public final class MmiStageSetAncPassThruGain extends MmiCommand {
    public short value = 0;
    public final byte suffix;
    public final boolean broadcast;

    public MmiStageSetAncPassThruGain(MmiManager mgr, short gain, byte type, boolean broadcast) {
        super(mgr);
        this.value = gain;
        this.suffix = type;
        this.commandId = 3590;
        this.responseId = 91;
        this.broadcast = broadcast;
    }

    @Override
    public final void buildRequest() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0);
        stream.write(15);
        try {
            byte[] valueB = ByteUtil.shortToBytes(this.value);
            // Example: gain 0x0102 with type 5 yields 0, 15, the two bytes of 0x0102, then 5, five
            // bytes in all; with type -1 it is four.
            stream.write(valueB);
            // -1 means no trailing byte
            if (this.suffix != -1) {
                stream.write(this.suffix);
            }
        } catch (IOException e) {
            // ByteArrayOutputStream.write(byte[]) declares IOException, so the catch is needed to
            // compile; the in-memory stream does not throw it.
            e.printStackTrace();
        }

        byte[] payload = stream.toByteArray();
        CommandPacket commandPacket = new CommandPacket((byte) 90, this.commandId, payload);
        this.queue.add(commandPacket);
        this.commandMap.put(this.name, commandPacket);
    }

    @Override
    public final void onResponse(int commandId, byte[] packet, byte status, int responseId) {
        LorvevelLogger logger = this.logger;
        String tag = this.name;
        StringBuilder sb = new StringBuilder();
        sb.append("MmiStageSetAncPassThruGain resp packet: ");
        sb.append(ByteUtil.toHexString("", packet));
        logger.d(tag, sb.toString());
        CommandPacket cpkt = (CommandPacket) this.commandMap.get(this.name);
        // A matching reply echoes 0, 15 at bytes 6 and 7 and carries the value at bytes 8 and 9;
        // a shorter reply (such as an error) is not one.
        if (commandId == this.commandId && packet.length >= 10 && packet[6] == 0 && packet[7] == 15) {
            short value = ByteUtil.bytesToShort(packet[9], packet[8]);
            if (this.broadcast) {
                for (MmiListener listener : (Collection<MmiListener>) this.listenerManager.listeners.values()) {
                    if (listener != null) {
                        listener.onScheduleChanged(value);
                    }
                }
            } else {
                this.listenerManager.notifyShortTrigger(value);
            }

            // Status decides only the packet status here; finished and resultCode are not changed
            // on a matching reply.
            if (status == 0) {
                cpkt.status = PacketStatus.Success;
            } else {
                cpkt.status = PacketStatus.NotSend;
            }

        } else {
            // A reply for another command, or one without the echoed prefix, marks the command
            // unfinished with result -1.
            this.finished = false;
            this.resultCode = -1;
            cpkt.status = PacketStatus.NotSend;
        }
    }
}
