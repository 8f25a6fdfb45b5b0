/*
 * Writes all stage data to the device in one packet. createPacket lays out a header followed by
 * each StageData's bytes, and parsePayload marks the command completed or failed from the reply
 * status.
 */
package app.peq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.peq.data.StageData;
import app.peq.manager.PeqManager;
import app.peq.types.SampleRate;
import lorvevel.listeners.AncLogHelper;
import bytes.ByteUtil;
import packet2.CommandPacket;

public final class StageSaveCommand extends PeqCommand {
    public final Map<SampleRate, StageData> dataMap;
    public StageSaveCommand(PeqManager peqManager, HashMap<SampleRate, StageData> map) {
        super(peqManager);
        dataMap = map;
        commandId = 3587;
    }
    @Override
    public final CommandPacket createPacket() {
        CommandPacket packet = new CommandPacket((byte) 90, commandId, null);
        ArrayList<Byte> list = new ArrayList<>();

        // The payload layout is one zero byte, a 2-byte stage count, two reserved zero bytes, then
        // the stages. With two stages, five header bytes come before both stage payloads.
        list.add((byte) 0x00);

        byte[] stageSize = ByteUtil.shortToBytes((short) dataMap.size());
        byte[] reserved = {0x00, 0x00};
        // each call appends one byte to the list and advances the index
        for (int i = 0; i < 2; i = AncLogHelper.addByteAndSum(stageSize[i], list, i, 1)) {}
        for (int i = 0; i < 2; i = AncLogHelper.addByteAndSum(reserved[i], list, i, 1)) {}

        // Stages are written in the map's iteration order, which for a HashMap is not insertion
        // order, and each stage adds its full toBytes output.
        for(StageData data: dataMap.values()) {
            byte[] payload = data.toBytes();
            for (int i = 0; i < payload.length; i = AncLogHelper.addByteAndSum(payload[i], list, i, 1)) {}
        }

        byte[] data = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) { data[i] = list.get(i); }
        packet.setPayload(data);

        return packet;
    }
    @Override
    public final void parsePayload(int cmdId, byte[] data, byte status, int testBoxAddr) {
        if (status == 0x00) {
            completed = true;
        }
        else {
            failed = true;
        }
    }
}
