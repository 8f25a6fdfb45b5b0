package app.mmi2;

import app.mmi.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import lorvevel.listeners.AncLogHelper;

import java.io.ByteArrayOutputStream;

public final class FindMeCommand extends MmiCommand {

    public final byte first;
    public final byte second;
    public final byte third;

    public FindMeCommand(MmiManager manager, byte first, byte second, byte third) {
        super(manager);

        commandId = 0x2c01;
        responseId = 0x5B;

        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void buildRequest() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The payload is always exactly these three bytes in order. Negative values keep their low
        // 8 bits.
        baos.write(first);
        baos.write(second);
        baos.write(third);
        final byte[] payload = baos.toByteArray();
        final CommandPacket packet = new CommandPacket((byte) 90, commandId, payload);
        queue.offer(packet);
        commandMap.put(name, packet);
    }

    @Override
    public void onResponse(int respOpcode, byte[] data, byte status, int respType) {
        // There is no commandId or sub-op check, so any response routed here settles the packet by
        // status alone.
        logger.d(name, AncLogHelper.concat("RACE_FIND_ME resp status: ", status));

        final CommandPacket pkt = (CommandPacket) commandMap.get(name);
        if (status == 0) {
            pkt.status = PacketStatus.Success;
        } else {
            pkt.status = PacketStatus.NotSend;
        }
    }
}
