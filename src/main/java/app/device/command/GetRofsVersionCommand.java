/*
 * Requests a value with packet 0x1d02, either directly for the agent (variant 0) or wrapped as a
 * relay packet for the partner (other variants). execute queues a fixed three-byte request through
 * enqueue. parseResponse collects the reply bytes, and storeFsVersion saves them as agentFsVersion
 * or partnerFsVersion on the manager and notifies listeners with the matching role.
 */
package app.device.command;

import bytes.ByteUtil;
import command.base.BaseCommand;
import device.DeviceRole2;
import fota.manager.FotaManager;
import fota.manager.FotaManagerEx;
import app.fota2.FotaOpcode;
import packet2.CommandPacket;
import packet2.PacketStatus;
import packet.DataPacket;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class GetRofsVersionCommand extends BaseCommand {
    /**
     * The constructor sets up relay ids only for variant 1, while the other methods switch on 0
     * versus anything else.
     */
    public final int variant;

    public GetRofsVersionCommand(FotaManagerEx manager, int variant) {
        super(manager);
        this.variant = variant;
        // The relay form addresses 0xd01 on module 0x5d and carries 0x1d02 on module 0x5b as the
        // relayed ids.
        switch (variant) {
            default:
                this.name = "00_GetRofsVersion";
                packetId = 0x1d02;
                moduleId = 0x5b;
                opcode = FotaOpcode.GetRofsVersion;
                break;
            case 1:
                this.name = "GetRofsVersionRelay";
                packetId = 0xd01;
                moduleId = 0x5d;
                relayPacketId = 0x1d02;
                relayModuleId = 0x5b;
                relay = true;
                opcode = FotaOpcode.GetRofsVersion;
                break;
        }
    }

    @Override
    public final void execute() {
        switch (variant) {
            case 0:
                try {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // The request payload is three bytes taken from ByteUtil's high- and low-byte
                    // helpers; any exception in building or queueing it is only logged.
                    outputStream.write(ByteUtil.highByte((short) -256));
                    outputStream.write(ByteUtil.lowByte(0));
                    outputStream.write(ByteUtil.lowByte(256));
                    outputStream.close();
                    byte[] temp = outputStream.toByteArray();
                    CommandPacket commandPacket = new CommandPacket((byte) 0x5a, 0x1d02, null);
                    commandPacket.setPayload(temp);
                    enqueue(commandPacket);
                } catch (Exception e) {
                    logger.e(e);
                }
                break;
            default:
                try {
                    ByteArrayOutputStream outputStream1 = new ByteArrayOutputStream();
                    outputStream1.write(ByteUtil.highByte((short) -256));
                    outputStream1.write(ByteUtil.lowByte(0));
                    outputStream1.write(ByteUtil.lowByte(256));
                    outputStream1.close();
                    byte[] temp1 = outputStream1.toByteArray();
                    CommandPacket commandPacket1 = new CommandPacket((byte) 0x5a, 0x1d02, null);
                    commandPacket1.setPayload(temp1);
                    enqueue(commandPacket1);
                } catch (Exception e) {
                    logger.e(e);
                }
                break;
        }
    }

    @Override
    public final PacketStatus parseResponse(int packetId, byte[] statusBuffer, byte status, int offset) {
        switch (variant) {
            case 0:
                logger.d(name, "resp status: " + status);
                int i = 7;
                LinkedList<Object> linkedList2 = new LinkedList<>();
                // Only a zero status is parsed. Bytes from offset 7 are collected up to, but not
                // including, the first 0x00 or 0xff or the end of the buffer, so bytes A B C 0x00
                // after offset 7 give three bytes. A non-zero status leaves the list empty.
                if (status == 0) {
                    for(; i < statusBuffer.length; i++){
                        byte target = statusBuffer[i];
                        if(target != (byte) 0x00 && target != (byte) 0xff){
                            linkedList2.add(target);
                        } else {
                            break;
                        }
                    }
                }
                byte[] data2 = toByteArray(linkedList2.toArray());
                index = 0;
                storeFsVersion(data2);
                // Whatever the reply status, the result is mapped from status 0, and a value is
                // still stored, as "Empty" when nothing was collected.
                return toPacketStatus((byte) 0x00);
            default:
                logger.d(name, "resp status: " + status);
                int j = 7;
                LinkedList<Object> linkedList1 = new LinkedList<>();
                if (status == 0) {
                    for(; j < statusBuffer.length; j++){
                        byte target = statusBuffer[j];
                        if(target != (byte) 0x00 && target != (byte) 0xff){
                            linkedList1.add(target);
                        } else {
                            break;
                        }
                    }
                }
                byte[] data1 = toByteArray(linkedList1.toArray());
                index = 0;
                storeFsVersion(data1);
                return toPacketStatus((byte) 0x00);
        }
    }

    public final void storeFsVersion(byte[]data){
        FotaManager manager = this.manager;
        switch (variant) {
            case 0:
                // An empty reply is stored as the literal "Empty"; other data is rendered as hex
                // without spaces and passed to hexToAscii.
                if (data.length == 0){
                    manager.agentFsVersion = "Empty";
                } else {
                    manager.agentFsVersion = ByteUtil.hexToAscii(ByteUtil.toHexString("", data).replace(" ",""));
                }
                String log = "mAgentFsVersion= " + manager.agentFsVersion;
                manager.logger.d("Airoha1562FotaMgr", log);
                // Listeners get the value tagged with the agent role; the default branch does the
                // same with the partner role.
                manager.listenerManager.notifyStringEvent(DeviceRole2.AGENT, manager.agentFsVersion);
                break;
            default:
                if (data.length == 0){
                    manager.partnerFsVersion = "Empty";
                } else {
                    manager.partnerFsVersion = ByteUtil.hexToAscii(ByteUtil.toHexString("", data).replace(" ",""));
                }
                manager.listenerManager.notifyStringEvent(DeviceRole2.PARTNER, manager.partnerFsVersion);
                break;
        }
    }

    /**
     * Queues the packet and records it under name; variant 0 sends it directly, while other
     * variants wrap it with toDataPacket for relay.
     */
    public final void enqueue(CommandPacket commandPacket){
        Map commands = this.commands;
        ConcurrentLinkedQueue queue = this.queue;
        switch (variant) {
            case 0:
                queue.offer(commandPacket);
                commands.put(name, commandPacket);
                break;
            default:
                DataPacket Relay = toDataPacket(commandPacket);
                queue.offer(Relay);
                commands.put(name, Relay);
                break;
        }
    }

    /**
     * Unboxes the Byte elements collected by parseResponse. An empty array gives a zero-length
     * result, and a failed cast is only logged, leaving the remaining entries zero.
     */
    public final byte[] toByteArray(Object[] array){
        byte[] BArray = null;
        switch (variant) {
            case 0:
                try {
                    BArray = new byte[array.length];
                    for (int i = 0; i < array.length; i++) {
                        BArray[i] = (byte) array[i];
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
                break;
            default:
                try {
                    BArray = new byte[array.length];
                    for (int i = 0; i < array.length; i++) {
                        BArray[i] = (byte) array[i];
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
                break;
        }
        return BArray;
    }
}
