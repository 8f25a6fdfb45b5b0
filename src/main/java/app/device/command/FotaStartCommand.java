/*
 * FotaStartCommand sends the caller's payload as a 0x5A/0x1C08 request, prefixed by a length byte,
 * and adds the packet to cmdQueue and to cmdMap under its tag.
 */
package app.device.command;

import command.base.BaseCommand;
import fota.manager.FotaManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import packet2.CommandPacket;

public final class FotaStartCommand extends BaseCommand {
    public final byte[] payload;

    public FotaStartCommand(FotaManager fotaManager, byte[] payload) {
        super(fotaManager);
        this.tag = "00_FotaStart";
        this.raceId = 0x1C08;
        this.raceType = 0x5D;
        this.payload = payload;
    }

    @Override
    public final void execute() {
        // 构造数据包
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] repeatedList = payload;
        // Only the low 8 bits of the length are kept, so a 300-byte payload is recorded as 44.
        out.write(repeatedList.length); // length field
        try {
            out.write(repeatedList);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] payload = out.toByteArray();

        // 创建命令包
        CommandPacket packet = new CommandPacket((byte) 0x5A, 0x1C08, null);
        packet.setPayload(payload);

        // 加入命令队列并记录到映射
        cmdQueue.offer(packet);
        cmdMap.put(tag, packet);
    }
}
