/*
 * Sends either a partition state write or a commit to the device, chosen by mode. Mode 1 sends the
 * state request (id 7174) directly, mode 0 sends the commit (id 7170) directly, mode 2 sends the
 * commit through relay, and any other mode sends the state request through relay. enqueue puts the
 * packet, or its relay wrapper, on the shared queue and records it under the command name;
 * parseResponse later reads that entry back to set its status. After a commit, isErrorOccurred
 * blocks until the device disconnects or 15 seconds pass.
 */
package app.device.command;

import app.fota2.FotaResult;
import bytes.ByteUtil;
import command.base.BaseCommand;
import fota.manager.FotaManager;
import fota.manager.FotaManagerEx;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;
import packet.DataPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class WriteStateCommand extends BaseCommand
{
    // selects the request layout and whether the command is relayed
    public final int mode;
    /**
     * The value written as 16 bits in state requests; the commit constructor sets it to 15000.
     */
    public final int state;

    /**
     * Every mode except 3 is set up as the direct state write. Mode 3 becomes a relay command that
     * carries 7174 inside 3329.
     */
    public WriteStateCommand(FotaManager dev, int commitState, int mode)
    {
        super(dev);
        this.mode = mode;
        state = commitState;
        if (mode != 3)
        {
            name = "WriteState";
            commandId = 7174;
            responseType = 93;
            return;
        }
        name = "WriteStateRelay";
        commandId = 3329;
        responseType = 93;
        relayCommandId = 7174;
        relayResponseType = 93;
        isRelay = true;
    }

    /**
     * Commit setup with response type 91: mode 2 is the relayed form carrying 7170 inside 3329,
     * and any other mode is the direct form.
     */
    public WriteStateCommand(FotaManagerEx dev, int mode)
    {
        super(dev);
        this.mode = mode;
        state = 15000;
        if (mode != 2)
        {
            name = "05_Commit";
            commandId = 7170;
            responseType = 91;
            return;
        }
        name = "05_CommitRelay";
        commandId = 3329;
        responseType = 91;
        relayCommandId = 7170;
        relayResponseType = 91;
        isRelay = true;
    }

    @Override
    public final boolean isErrorOccurred()
    {
        // Only commit modes 0 and 2 wait. The wait is skipped when an error, such as a low-battery
        // reply, is already recorded, and the flag is read again after the wait.
        switch (mode)
        {
            case 2:
                if (!errorOccurred)
                {
                    String s = "wait for disconnected event with timeout 15 sec";
                    logger.d(name, s);
                    manager.waitForDisconnect(15000);
                }

                return errorOccurred;
            case 0:
                if (!errorOccurred)
                {
                    String s = "wait for disconnected event with timeout 15 sec";
                    logger.d(name, s);
                    manager.waitForDisconnect(15000);
                }

                return errorOccurred;
            default:
                return errorOccurred;
        }
    }

    @Override
    public final void execute()
    {
        ByteArrayOutputStream o = null;
        byte[] req = null;

        switch (mode)
        {
            case 1:
                o = new ByteArrayOutputStream();
                // request: count, then id and 16-bit state for each partition

                o.write(partitionDescriptors.length);
                // Each descriptor adds three bytes: its type and the two bytes from shortToBytes.
                // Two descriptors therefore give a 7-byte payload including the count.
                for (int i = 0; i < partitionDescriptors.length; i++) {
                    o.write(partitionDescriptors[i].type);

                    try
                    {
                        // The state is truncated to 16 bits. 15000 fits, but a value above 32767
                        // wraps to a negative short.
                        int value = (short)state;
                        o.write(ByteUtil.shortToBytes((short) value));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        return;
                    }
                }

                req = o.toByteArray();
                CommandPacket commFotaEx = new CommandPacket((byte)0x5A, 7174, req);

                enqueue(commFotaEx);

                break;
            case 0:
                o = new ByteArrayOutputStream();
                // request: count, then the id of each partition

                o.write(partitionDescriptors.length);
                for (int i = 0; i < partitionDescriptors.length; i++) {
                    o.write(partitionDescriptors[i].type);
                }

                req = o.toByteArray();
                CommandPacket comm_1 = new CommandPacket((byte)0x5A, 7170, req);

                enqueue(comm_1);

                // commitSent marks that a commit is in flight; parseResponse clears it when the
                // device rejects the commit.
                commitSent = true;
                break;
            case 2:
                o = new ByteArrayOutputStream();
                // request: count, then the id of each partition

                o.write(partitionDescriptors.length);
                for (int i = 0; i < partitionDescriptors.length; i++) {
                    o.write(partitionDescriptors[i].type);
                }

                req = o.toByteArray();
                CommandPacket commRelay = new CommandPacket((byte)0x5A, 7170, req);

                enqueue(commRelay);

                commitSent = true;
                break;
            default:
                o = new ByteArrayOutputStream();
                // request: count, then id and 16-bit state for each partition

                o.write(partitionDescriptors.length);
                // Modes other than 0, 1 and 2 build the same state request as mode 1, but enqueue
                // wraps it for relay.
                for (int i = 0; i < partitionDescriptors.length; i++) {
                    o.write(partitionDescriptors[i].type);

                    try
                    {
                        int value = (short)state;
                        o.write(ByteUtil.shortToBytes((short) value));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        return;
                    }
                }

                req = o.toByteArray();
                CommandPacket comm_0 = new CommandPacket((byte)0x5A, 7174, req);

                enqueue(comm_0);
        }
    }

    @Override
    public final PacketStatus parseResponse(int cmd, byte[] req, byte resp, int length)
    {
        CommandPacket commFotaEx;
        LinkedHashMap map = commandMap;

        // Commit replies accept status 0 and the byte values -48 and -47 as success. Status 21
        // also sets errorOccurred and the BATTERY_LOW result, so isErrorOccurred skips its wait.
        // State requests are checked by the base class.
        switch (mode) {
            case 2:
                AncLogHelper.logValue("resp status: ", resp, logger, name);

                // execute must have recorded the packet under the name before a reply arrives,
                // because the status is set on that map entry.
                commFotaEx = (CommandPacket) map.get(name);
                if (resp == (byte) 0 || resp == -48 || resp == -47) {
                    commFotaEx.status = PacketStatus.Success;
                } else if (resp == (byte) 21) { // battery low
                    commFotaEx.status = PacketStatus.Error;
                    commitSent = false;

                    errorOccurred = true;
                    fotaResult = FotaResult.BATTERY_LOW;
                } else {
                    commFotaEx.status = PacketStatus.Error;
                    commitSent = false;
                }

                return commFotaEx.status;
            case 0:
                AncLogHelper.logValue("resp status: ", resp, logger, name);

                // Same handling as the relayed commit above.
                commFotaEx = (CommandPacket) map.get(name);
                if (resp == (byte) 0 || resp == -48 || resp == -47) {
                    commFotaEx.status = PacketStatus.Success;
                } else if (resp == (byte) 21) { // battery low
                    commFotaEx.status = PacketStatus.Error;
                    commitSent = false;

                    errorOccurred = true;
                    fotaResult = FotaResult.BATTERY_LOW;
                } else {
                    commFotaEx.status = PacketStatus.Error;
                    commitSent = false;
                }

                return commFotaEx.status;
            default:
                return super.parseResponse(cmd, req, resp, length);
        }

    }

    public final void enqueue(CommandPacket pack)
    {
        LinkedHashMap map;
        ConcurrentLinkedQueue q = commandQueue;

        DataPacket p_value;
        // Modes 0 and 1 queue the packet directly. Mode 2 and every other mode queue the relay
        // wrapper, and the map entry holds whichever object was queued.
        switch (mode)
        {
            case 2:
                p_value = wrapRelay(pack);

                q.offer(p_value);

                map = commandMap;
                map.put(name, p_value);
                break;
            case 1:
                q.offer(pack);

                map = commandMap;
                map.put(name, pack);
                break;
            case 0:
                q.offer(pack);

                map = commandMap;
                map.put(name, pack);
                break;
            default:
                p_value = wrapRelay(pack);

                q.offer(p_value);

                map = commandMap;
                map.put(name, p_value);
                break;
        }
    }
}
