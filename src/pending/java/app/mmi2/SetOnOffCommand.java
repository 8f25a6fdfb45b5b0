package app.mmi2;

import app.mmi.MmiManager;
import bytes.ByteUtil;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;

import java.io.ByteArrayOutputStream;

/**
 * Three commands in one class, picked by variant: 0 and 1 are described on the second constructor;
 * any other value is IR on/off.
 */
public final class SetOnOffCommand extends MmiCommand {

    public final int variant;
    public byte enabled;

    /**
     * MMI_STAGE_IR_SETONOFF
     *
     * @param manager  {@link MmiManager}
     * @param isEnable is IR enabled
     */
    public SetOnOffCommand(MmiManager manager, boolean isEnable) {
        super(manager);
        // This constructor always takes the IR on/off path.
        variant = 2;
        name = "MmiStage_IR_SetOnOff";
        enabled = (byte) (isEnable ? 1 : 0);
        commandId = 0x0A;
        responseId = 0x5B;
        waitingResp = true;
    }

    @Override
    public void buildRequest() {
        switch (variant) {
            case 0: {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(0);
                baos.write(11);
                // -1 means "no value", which leaves the payload as just the header bytes {0, 11}.
                if (enabled != -1) {
                    baos.write(enabled);
                }

                final byte[] payload = baos.toByteArray();
                CommandPacket packet = new CommandPacket((byte) 90, commandId, payload);
                queue.offer(packet);
                commandMap.put(name, packet);
                break;
            }
            case 1: {
                final byte[] payload = {-22, -14, enabled};
                final CommandPacket packet = new CommandPacket((byte) 90, commandId, payload);
                queue.offer(packet);
                commandMap.put(name, packet);
                break;
            }
            default: {
                final byte[] payload = {enabled};
                CommandPacket packet = new CommandPacket((byte) 90, commandId, payload);
                queue.offer(packet);
                commandMap.put(name, packet);
            }
        }
    }

    @Override
    public void onResponse(int respOpcode, byte[] data, byte status, int respType) {
        switch (variant) {
            case 0:
                // Byte 7 must echo 11, the sub-op written in buildRequest, so data needs at least 8
                // bytes. Any other value fails the stage with resultCode -1.
                final byte op = data[7];
                // buildRequest must have run first, or there is no commandMap entry under this name.
                CommandPacket pkt = (CommandPacket) commandMap.get(name);
                if (op == 11) {
                    AncLogHelper.logValue("MmiStageAncOff resp status: ", status, logger, name);

                    listenerManager.notifyActive(status);

                    if (status == 0) {
                        pkt.status = PacketStatus.Success;
                    } else {
                        pkt.status = PacketStatus.NotSend;
                    }
                } else {
                    finished = false;
                    resultCode = -1;
                    pkt.status = PacketStatus.NotSend;
                }
                break;
            case 1:
                final String role = relay ? "Relay" : "";
                logger.d(name, AncLogHelper.appendStringsAndInt(new StringBuilder("MmiStageSetVaIndex "), role, " resp status: ", status));
                final byte deviceId = relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId();
                listenerManager.notifyResult(deviceId, status);

                pkt = (CommandPacket) commandMap.get(name);
                // In variant 1, status only reaches the listener; the packet is marked Success and
                // the stage succeeds whatever the status.
                pkt.status = PacketStatus.Success;

                finished = true;
                resultCode = 0;
                break;
            default:
                logger.d(name, "MmiStage_IR_SetOnOff resp packet: " + ByteUtil.toHexString("", data));
                // Responses with another commandId are ignored, and the packet status stays as it
                // was.
                if (respOpcode == commandId) {
                    pkt = (CommandPacket) commandMap.get(name);
                    if (status == 0) {
                        listenerManager.notifyIrOnOff(enabled);
                        pkt.status = PacketStatus.Success;
                    } else {
                        // On failure the listener gets -1 instead of the requested value.
                        listenerManager.notifyIrOnOff((byte) -1);
                        pkt.status = PacketStatus.NotSend;
                    }
                }
        }
    }

    /**
     * Variant 0 turns ANC off, variant 1 sets the voice assistant index.
     */
    public SetOnOffCommand(MmiManager manager, byte enabled, int nul) {
        super(manager);
        variant = nul;
        switch (variant) {
            case 1:
                this.enabled = 0;
                this.enabled = enabled;

                // 2561 is 0xA01.
                commandId = 2561;
                responseId = 0x5B;
                break;
            default:
                this.enabled = enabled;

                // Variant 0, and any value other than 1, uses 0xE06, the same commandId as
                // AncOnCommand.
                commandId = 0xe06;
                responseId = 0x5B;
        }
    }
}
