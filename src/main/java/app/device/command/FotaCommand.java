/*
 * Builds, queues and interprets one firmware-update exchange selected by variant. Variants 0 and 4
 * send 0x1c09, 1 and 5 send 0x1c07, 2 and 6 send the 0x1c04 state query, and 3 sends 0x1c08;
 * variants 3 to 6 go out wrapped as relay packets. The constructor fixes the name and packet ids.
 * execute frames the payload behind a one-byte length and hands it to enqueue, which puts it on
 * the shared queue and records it in the commands map under the name. parseResponse later reads
 * the reply. It then either stores decoded values on the manager through storeResponseData or, for
 * state queries, calls handleQueriedStates, which updates agent or partner state and, in dual
 * mode, picks the next dual action.
 */
package app.device.command;

import com.lorvevel.liblogger.LorvevelLogger;

import app.fota.ListenerDispatcher;
import app.fota2.FotaStep;
import app.partition.PartitionSlot;
import lorvevel.listeners.ListenerManager;
import bytes.ByteUtil;
import command.base.BaseCommand;
import device.DeviceRole2;
import fota.manager.FotaActionListener;
import fota.manager.FotaManager;
import fota.manager.FotaManagerEx;
import packet2.CommandPacket;
import packet2.PacketStatus;
import packet.DataPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class FotaCommand extends BaseCommand {
    /**
     * Selects the behaviour in every switch below. The constructor treats any value other than 1
     * to 6 like 0, while the other methods each have their own default branch.
     */
    public final int variant;
    /**
     * Caller-supplied bytes sent after a one-byte length prefix; the reference is stored as given.
     */
    public final byte[] payload;

    public FotaCommand(int variant, FotaManager manager, byte[] payload) {
        super(manager);
        this.variant = variant;
        // Relay variants (3 to 6) address packet 0xd01 on module 0x5d and carry the real packet
        // and module ids in relayPacketId and relayModuleId; the others address their packet
        // directly.
        switch (variant) {
            default:
                this.name = "00_GetFwInfo";
                packetId = 0x1c09;
                moduleId = 0x5d;
                this.payload = payload;
                break;
            case 1:
                this.name = "00_GetVersion";
                packetId = 0x1c07;
                moduleId = 0x5d;
                this.payload = payload;
                break;
            case 2:
                this.name = "00_QueryState";
                packetId = 0x1c04;
                moduleId = 0x5d;
                this.payload = payload;
                break;
            case 3:
                this.name = "00_FotaStartRelay";
                packetId = 0xd01;
                moduleId = 0x5d;
                relayPacketId = 0x1c08;
                relayModuleId = 0x5d;
                this.payload = payload;
                this.relay = true;
                break;
            case 4:
                this.name = "00_GetFwInfoRelay";
                packetId = 0xd01;
                moduleId = 0x5d;
                relayPacketId = 0x1c09;
                relayModuleId = 0x5d;
                this.payload = payload;
                this.relay = true;
                break;
            case 5:
                this.name = "00_GetVersionRelay";
                packetId = 0xd01;
                moduleId = 0x5d;
                relayPacketId = 0x1c07;
                relayModuleId = 0x5d;
                this.payload = payload;
                this.relay = true;
                break;
            case 6:
                this.name = "00_QueryStateRelay";
                packetId = 0xd01;
                moduleId = 0x5d;
                relayPacketId = 0x1c04;
                relayModuleId = 0x5d;
                this.payload = payload;
                this.relay = true;
                break;
        }
    }

    @Override
    public final void execute() {
        switch (variant) {
            case 0:
                // The payload is framed as a length byte followed by the data, so a 3-byte payload
                // {a, b, c} becomes {3, a, b, c}. The cast keeps only the low 8 bits, so a
                // 300-byte payload gets prefix 44.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write((byte) payload.length);
                // OutputStream.write(byte[]) declares IOException, hence the catch; if it fires,
                // the packet is still queued carrying only the length byte.
                try {
                    outputStream.write(payload);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] temp = outputStream.toByteArray();
                // The CommandPacket is created without a payload and filled through setPayload;
                // enqueue then decides whether it is sent as is or relayed.
                CommandPacket commandPacket = new CommandPacket((byte) 0x5a, 0x1c09, null);
                commandPacket.setPayload(temp);
                enqueue(commandPacket);
                break;
            case 1:
                ByteArrayOutputStream outputStream1 = new ByteArrayOutputStream();
                outputStream1.write((byte) payload.length);
                try {
                    outputStream1.write(payload);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] temp1 = outputStream1.toByteArray();
                CommandPacket commandPacket1 = new CommandPacket((byte) 0x5a, 0x1c07, null);
                commandPacket1.setPayload(temp1);
                enqueue(commandPacket1);
                break;
            case 2:
                try {
                    // buildQueryPacket can throw IOException, which is caught here, and in that
                    // case nothing is queued.
                    CommandPacket commandPacket2 = buildQueryPacket();
                    enqueue(commandPacket2);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                ByteArrayOutputStream outputStream3 = new ByteArrayOutputStream();
                outputStream3.write((byte) payload.length);
                try {
                    outputStream3.write(payload);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] temp3 = outputStream3.toByteArray();
                // Same framing as variant 0, but the inner packet id is 0x1c08, and enqueue wraps
                // it for relay.
                CommandPacket commandPacket3 = new CommandPacket((byte) 0x5a, 0x1c08, null);
                commandPacket3.setPayload(temp3);
                enqueue(commandPacket3);
                break;
            case 4:
                ByteArrayOutputStream outputStream4 = new ByteArrayOutputStream();
                outputStream4.write((byte) payload.length);
                try {
                    outputStream4.write(payload);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] temp4 = outputStream4.toByteArray();
                // Relay form of variant 0: the inner packet is identical and only enqueue treats
                // it differently.
                CommandPacket commandPacket4 = new CommandPacket((byte) 0x5a, 0x1c09, null);
                commandPacket4.setPayload(temp4);
                enqueue(commandPacket4);
                break;
            case 5:
                ByteArrayOutputStream outputStream5 = new ByteArrayOutputStream();
                outputStream5.write((byte) payload.length);
                try {
                    outputStream5.write(payload);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] temp5 = outputStream5.toByteArray();
                CommandPacket commandPacket5 = new CommandPacket((byte) 0x5a, 0x1c07, null);
                commandPacket5.setPayload(temp5);
                enqueue(commandPacket5);
                break;
            case 6:
                try {
                    CommandPacket commandPacket6 = buildQueryPacket();
                    enqueue(commandPacket6);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            default:
                // Any variant outside 0 to 6 sends the state query.
                try {
                    CommandPacket commandPacket7 = buildQueryPacket();
                    enqueue(commandPacket7);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public final PacketStatus parseResponse(int packetId, byte[] statusBuffer, byte status, int offset) {
        // commands holds the packet that enqueue stored under this command's name; only the
        // state-query branches read it.
        Map commands = this.commands;
        switch (variant) {
            case 0: {
                logger.d(name, "resp status: " + status);
                // Reply layout used here: byte 9 is a signed length and the data starts at byte
                // 10. With a 15-byte buffer, length 5 copies bytes 10 to 14, while length 6 or a
                // negative length stores nothing and only the status is mapped.
                if (statusBuffer.length > 9) {
                    byte size = statusBuffer[9];
                    if (size >= 0 && size <= statusBuffer.length - 10) {
                        byte[] responseFwInfo = new byte[size];
                        System.arraycopy(statusBuffer, 10, responseFwInfo, 0, size);
                        storeResponseData(responseFwInfo);
                    }
                }
                return toPacketStatus(status);
            }
            case 1:
                logger.d(name, "resp status: " + status);
                // This reply is decoded only when byte 7 equals 1; otherwise just the status is
                // mapped.
                if (statusBuffer.length > 9 && statusBuffer[7] == 0x01) {
                    int partitionNameLength = statusBuffer[8];
                    byte size = statusBuffer[9];
                    if (size >= 0 && size <= statusBuffer.length - 10) {
                        byte[] data = new byte[size];
                        System.arraycopy(statusBuffer, 10, data, 0, size);
                        storeResponseData(data);
                    }
                }
                return toPacketStatus(status);
            case 2:
                logger.d(name, "resp status: " + status);
                // execute must have run first so that enqueue registered a packet under name; the
                // status is written onto that packet and returned.
                CommandPacket commandPacket = (CommandPacket) commands.get(name);
                // Statuses 0, 0xd0 and 0xd1 all count as success and cause the buffer to be parsed
                // into slots; any other status marks the packet Error without parsing.
                if(status == 0 || status == (byte) 0xd0 || status == (byte) 0xd1){
                    PartitionSlot[] responseStates = PartitionSlot.parseSlots(statusBuffer);
                    handleQueriedStates(responseStates);
                    logger.d(name, "setPacketStatusEnum Success");
                    commandPacket.status = PacketStatus.Success;
                } else {
                    logger.d(name, "setPacketStatusEnum Error");
                    commandPacket.status = PacketStatus.Error;
                }
                return commandPacket.status;
            case 4: {
                logger.d(name, "resp status: " + status);
                if (statusBuffer.length > 9) {
                    byte size = statusBuffer[9];
                    if (size >= 0 && size <= statusBuffer.length - 10) {
                        byte[] responseFwInfo2 = new byte[size];
                        System.arraycopy(statusBuffer, 10, responseFwInfo2, 0, size);
                        storeResponseData(responseFwInfo2);
                    }
                }
                return toPacketStatus(status);
            }
            case 5:
                logger.d(name, "resp status: " + status);
                if (statusBuffer.length > 9 && statusBuffer[7] == 0x01) {
                    int partitionNameLength = statusBuffer[8];
                    byte size = statusBuffer[9];
                    if (size >= 0 && size <= statusBuffer.length - 10) {
                        byte[] data = new byte[size];
                        System.arraycopy(statusBuffer, 10, data, 0, size);
                        storeResponseData(data);
                    }
                }
                return toPacketStatus(status);
            case 6:
                logger.d(name, "resp status: " + status);
                // Relay counterpart of variant 2; the only difference is which side's state
                // handleQueriedStates updates.
                CommandPacket commandPacket1 = (CommandPacket) commands.get(name);
                if(status == 0 || status == (byte) 0xd0 || status == (byte) 0xd1){
                    PartitionSlot[] responseStates = PartitionSlot.parseSlots(statusBuffer);
                    handleQueriedStates(responseStates);
                    logger.d(name, "setPacketStatusEnum Success");
                    commandPacket1.status = PacketStatus.Success;
                } else {
                    logger.d(name, "setPacketStatusEnum Error");
                    commandPacket1.status = PacketStatus.Error;
                }
                return commandPacket1.status;
        }
        // Variant 3 and any value above 6 have no parser of their own and take the base class
        // result.
        return super.parseResponse(packetId, statusBuffer, status, offset);
    }

    /**
     * Returns the 0x1c04 query packet with the length-prefixed payload. Both branches build the
     * same bytes, and an IOException from writing the payload is left to the caller.
     */
    public final CommandPacket buildQueryPacket() throws IOException {
        switch (variant) {
            case 2: {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byteArrayOutputStream.write((byte) payload.length); // size
                byteArrayOutputStream.write(payload);
                byte[] temp = byteArrayOutputStream.toByteArray();
                CommandPacket commandPacket = new CommandPacket((byte) 0x5a, 0x1c04, null);
                commandPacket.setPayload(temp);
                return commandPacket;
            }
            default:{
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byteArrayOutputStream.write((byte) payload.length); // size
                byteArrayOutputStream.write(payload);
                byte[] temp = byteArrayOutputStream.toByteArray();
                CommandPacket commandPacket = new CommandPacket((byte) 0x5a, 0x1c04, null);
                commandPacket.setPayload(temp);
                return commandPacket;
            }
        }
    }

    /**
     * Applies parsed slots to the manager: variant 2 updates the agent fields and every other
     * variant updates the partner fields. Only slots whose flag is 0xff are used, and each such
     * slot needs a payload of at least two bytes.
     */
    public final void handleQueriedStates(PartitionSlot[] targetStates) {
        FotaManager manager = this.manager;
        switch (variant) {
            case 2:
                for (PartitionSlot state : targetStates) {
                    if (state.flag == (byte) 0xff) {
                        manager.agentState = ByteUtil.formatState(state.payload);
                        String log = "RACE_FOTA_QUERY_STATE Agent state: " + manager.agentState;
                        manager.logger.d("Airoha1562FotaMgr", log);

                        byte[] agentFota = state.payload;
                        // The agent state is read little-endian, so payload {0x01, 0x01} gives
                        // 0x0101 = 257, one of the values the dual branch compares.
                        manager.agentFotaState = (agentFota[0] & 0xff) | ((agentFota[1] & 0xff) << 8);
                        // Outside dual mode the agent result is reported at once. In dual mode,
                        // reporting waits for the partner query, which reads the agentState and
                        // agentFotaState written here.
                        if (!manager.dualMode) {
                            manager.reportPartitionState(manager.agentState, manager.partitionName);
                            manager.handleQueriedStates2(manager.agentFotaState);
                        }
                    }
                }
                break;
            default:
                for (PartitionSlot state : targetStates) {
                    if (state.flag == (byte) 0xff) {
                        byte[] partnerFota = state.payload;
                        // The partner state is built from the first two payload bytes by
                        // ByteUtil.bytesToShort, with byte 1 passed first.
                        manager.partnerFotaState =  ByteUtil.bytesToShort(partnerFota[1], partnerFota[0]);

                        manager.partnerState = ByteUtil.formatState(state.payload);
                        String log = "RACE_FOTA_QUERY_STATE Partner state: " + manager.partnerState;
                        manager.logger.d("Airoha1562FotaMgr", log);

                        // In dual mode the partner reply completes the pair. In this file the
                        // agent values are written only by the variant-2 branch, so the agent
                        // query has to run before this one for the pair to be current.
                        if (manager.dualMode) {
                            manager.logger.d("Airoha1562FotaMgr", "notifyDualFotaInfo");
                            // mDualPacket is filled from the manager, with the agent state in
                            // filePath and the partner state in sha256, and the same object is
                            // passed to every non-null listener.
                            manager.mDualPacket.filePath = manager.agentState;
                            manager.mDualPacket.sha256 = manager.partnerState;
                            manager.mDualPacket.partitionName = manager.partitionName;
                            manager.mDualPacket.partitionAddr = manager.partitionAddr;
                            manager.mDualPacket.opcode = manager.opcode;
                            for (FotaActionListener listener : (Collection<FotaActionListener>) manager.listenerManager.listeners.values()) {
                                if (listener != null) {
                                    listener.onStatusChanged(manager.mDualPacket);
                                }
                            }

                            // pick the next dual action from the states reported by both sides
                            FotaManagerEx managerEx = (FotaManagerEx) manager;
                            // This cast requires the manager to be a FotaManagerEx whenever
                            // dualMode is set; any other manager type throws ClassCastException
                            // here.
                            LorvevelLogger exLogger = managerEx.logger;
                            exLogger.d("AirohaFotaMgrEx1562", "handleTwsQueriedStates()");
                            exLogger.d("AirohaFotaMgrEx1562", "mAgentFotaState= " + managerEx.agentFotaState);
                            exLogger.d("AirohaFotaMgrEx1562", "mPartnerFotaState= " + managerEx.partnerFotaState);
                            exLogger.d("AirohaFotaMgrEx1562", "mActingDualAction= " + managerEx.dualAction);
                            int agentFotaState = managerEx.agentFotaState;
                            // Both sides at 257, outside the file-system flow: a pending reset
                            // queues ControlCommand 4 and then 1 and reports FotaComplete;
                            // otherwise StartFota is reported.
                            if (agentFotaState == 257 && managerEx.partnerFotaState == 257) {
                                if (!managerEx.fileSystemFlow) {
                                    if (managerEx.pendingReset) {
                                        managerEx.commandQueue.offer(new ControlCommand(managerEx, 4));
                                        managerEx.commandQueue.offer(new ControlCommand(managerEx, 1));
                                        managerEx.notifyDualAction(FotaStep.FotaComplete);
                                    } else {
                                        managerEx.notifyDualAction(FotaStep.StartFota);
                                    }
                                } else if (!managerEx.isFotaRunning && FotaStep.UNKNOWN == managerEx.dualAction) {
                                    managerEx.dualAction = FotaStep.StartFota;
                                } else {
                                    // Otherwise singleActionPending is cleared, every listener
                                    // gets onDualAction(RestoreNewFileSystem), and
                                    // notifyDualAction then announces the same step.
                                    ListenerManager listenerManager = managerEx.listenerManager;
                                    if (BaseCommand.singleActionPending) {
                                        BaseCommand.singleActionPending = false;
                                    }
                                    for (FotaActionListener listener : (Collection<FotaActionListener>) listenerManager.listeners.values()) {
                                        if (listener != null) {
                                            listener.onDualAction(FotaStep.RestoreNewFileSystem);
                                        }
                                    }
                                    managerEx.notifyDualAction(FotaStep.RestoreNewFileSystem);
                                }
                            } else {
                                // Both sides at 65535: an idle session with no action yet, or a
                                // finished Reset (reported as FotaComplete), ends handling of this
                                // slot through continue. Every other 65535 pair falls through and
                                // ends at StartFota below.
                                if (agentFotaState == 65535 && managerEx.partnerFotaState == 65535) {
                                    if (!managerEx.isFotaRunning && FotaStep.UNKNOWN == managerEx.dualAction) {
                                        continue;
                                    }
                                    if (FotaStep.Reset == managerEx.dualAction) {
                                        managerEx.notifyDualAction(FotaStep.FotaComplete);
                                        continue;
                                    }
                                }
                                ListenerDispatcher dispatcher = managerEx.exListenerManager;
                                // Both sides at 785: a pending restart is cleared and StartFota is
                                // sent. Otherwise partner progress is reported as 50 in the
                                // file-system flow or 100 outside it, followed by transfer
                                // completion.
                                if (agentFotaState == 785 && managerEx.partnerFotaState == 785) {
                                    if (managerEx.restartPending) {
                                        managerEx.restartPending = false;
                                        managerEx.notifyDualAction(FotaStep.StartFota);
                                    } else {
                                        if (managerEx.fileSystemFlow) {
                                            dispatcher.notifyDeviceState(50, DeviceRole2.PARTNER);
                                        } else {
                                            dispatcher.notifyDeviceState(100, DeviceRole2.PARTNER);
                                        }
                                        dispatcher.notifyTransferCompleted();
                                    }
                                } else if (agentFotaState == 802 && managerEx.partnerFotaState == 802) {
                                    if (managerEx.restartPending) {
                                        managerEx.restartPending = false;
                                        managerEx.notifyDualAction(FotaStep.RestoreNewFileSystem);
                                    } else {
                                        dispatcher.notifyDeviceState(100, DeviceRole2.PARTNER);
                                        dispatcher.notifyTransferCompleted();
                                    }
                                } else {
                                    managerEx.notifyDualAction(FotaStep.StartFota);
                                }
                            }
                        } else {
                            // In this file partitionAddr is set only from a variant-5 reply and
                            // partitionName only from a variant-1 reply, so the partner and the
                            // agent are each reported with their own value.
                            manager.reportPartitionState(manager.partnerState, manager.partitionAddr);
                            manager.handleQueriedStates2(manager.partnerFotaState);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Turns reply bytes into text on the manager; each value is rendered as hex, its spaces are
     * removed, and the result is passed to hexToAscii.
     */
    public final void storeResponseData(byte[] data){
        FotaManager manager = this.manager;
        switch (variant) {
            case 0:
                // A block of at least 49 bytes is split as 6, 3, 20 and 20 bytes, and the first
                // 20-byte field, starting at offset 9, becomes fwInfo.version.
                if (data.length >= 49) {
                    System.arraycopy(data, 0, new byte[6], 0, 6);
                    System.arraycopy(data, 6, new byte[3], 0, 3);
                    byte[] agentVersion = new byte[20];
                    System.arraycopy(data, 9, agentVersion, 0, 20);
                    byte[] partnerVersion = new byte[20];
                    System.arraycopy(data, 29, partnerVersion, 0, 20);
                    manager.fwInfo.version = ByteUtil.hexToAscii(ByteUtil.toHexString("", agentVersion).replace(" ",""));
                    ByteUtil.hexToAscii(ByteUtil.toHexString("", partnerVersion).replace(" ",""));
                } else {
                    ByteUtil.hexToAscii(ByteUtil.toHexString("", data).replace(" ",""));
                }
                break;
            case 1:
                // Reached only from a variant-1 reply; the stored partitionName is later reported
                // together with the agent state.
                manager.partitionName = ByteUtil.hexToAscii(ByteUtil.toHexString("", data).replace(" ",""));
                break;
            case 4:
                if (data.length >= 49) {
                    System.arraycopy(data, 0, new byte[6], 0, 6);
                    System.arraycopy(data, 6, new byte[3], 0, 3);
                    byte[] agentVersion = new byte[20];
                    System.arraycopy(data, 9, agentVersion, 0, 20);
                    byte[] partnerVersion = new byte[20];
                    System.arraycopy(data, 29, partnerVersion, 0, 20);
                    ByteUtil.hexToAscii(ByteUtil.toHexString("", agentVersion).replace(" ",""));
                    ByteUtil.hexToAscii(ByteUtil.toHexString("", partnerVersion).replace(" ",""));
                } else {
                    ByteUtil.hexToAscii(ByteUtil.toHexString("", data).replace(" ",""));
                }
                break;
            default:
                // In this file only a variant-5 reply reaches this branch, so partitionAddr comes
                // from the relayed query.
                manager.partitionAddr = ByteUtil.hexToAscii(ByteUtil.toHexString("", data).replace(" ",""));
                break;
        }
    }

    /**
     * Adds the packet to the shared send queue and records it in commands under name, replacing
     * any earlier entry with that name; parseResponse for variants 2 and 6 reads it back from
     * there.
     */
    public final void enqueue(CommandPacket commandPacket){
        Map commands = this.commands;
        ConcurrentLinkedQueue queue = this.queue;
        switch (variant) {
            case 0:
                queue.offer(commandPacket);
                commands.put(name, commandPacket);
                break;
            case 1:
                queue.offer(commandPacket);
                commands.put(name, commandPacket);
                break;
            case 2:
                queue.offer(commandPacket);
                commands.put(name, commandPacket);
                break;
            case 3:
                // Variants 3 to 5, and every other value through default, send the DataPacket
                // returned by toDataPacket, and that wrapper rather than the inner packet is what
                // gets recorded.
                DataPacket relayFota2 = toDataPacket(commandPacket);
                queue.offer(relayFota2);
                commands.put(name, relayFota2);
                break;
            case 4:
                DataPacket relayFota3 = toDataPacket(commandPacket);
                queue.offer(relayFota3);
                commands.put(name, relayFota3);
                break;
            case 5:
                DataPacket relayFota4 = toDataPacket(commandPacket);
                queue.offer(relayFota4);
                commands.put(name, relayFota4);
                break;
            default:
                DataPacket relayFota1 = toDataPacket(commandPacket);
                queue.offer(relayFota1);
                commands.put(name, relayFota1);
                break;
        }
    }
}
