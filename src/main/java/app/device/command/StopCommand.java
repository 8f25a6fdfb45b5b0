/*
 * Sends a stop request with opcode Cancel and records it under the command name. The payload is
 * the byte 7, the item count, then each item of data followed by the option byte, sent as command
 * 7171.
 */
package app.device.command;

import app.fota2.FotaOpcode;
import command.base.BaseCommand;
import fota.manager.FotaManager;
import packet2.CommandPacket;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class StopCommand extends BaseCommand {
    public final byte[] data;
    public final byte option;
    public CommandPacket response;

    public StopCommand(FotaManager dev, byte[] arrayOfBytes, byte optionFlags)
    {
        super(dev);
        name = "06_Stop";
        commandId = 7171;
        responseType = 93;

        data = arrayOfBytes;
        option = optionFlags;

        fotaOpcode = FotaOpcode.Cancel;
    }

    @Override
    public final void execute() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();

        byte[] req;
        req = data;

        // header: 7 and the item count, then each item followed by the option byte
        byte[] headers = { 7, (byte)req.length };
        // Example: data {1, 2} with option 0 gives 07 02 01 00 02 00. The count is cast to a byte,
        // so 256 items would write 00.
        o.write(headers[0]);
        o.write(headers[1]);
        for (int i = 0; i < req.length; i++) {
            o.write(req[i]);
            o.write(option);
        }

        req = o.toByteArray();

        response = new CommandPacket((byte)0x5A, 7171, null);
        response.setPayload(req);

        ConcurrentLinkedQueue q = commandQueue;
        q.offer(response);

        Map m = commandMap;
        m.put(name, response);
    }
}
