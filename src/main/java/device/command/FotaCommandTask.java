/*
 * Drives one whole-device command of the 155x update through the BaseCommand cycle. The
 * constructor fixes the stage name, command id and FotaCommand type from the variant. buildRequest
 * queues one packet and files it in pending under that name, and onResponse finds it again by the
 * name, parses the answer and marks it Success. A nonzero status goes to handleStatus and leaves
 * the packet unmarked. Variants 1 and 4 get nothing back to parse, and any variant above 3 is
 * taken as the commit.
 */
package device.command;

import app.fota.Device;
import app.fota.FotaListener;
import app.fota.FotaManagerEx;
import bytes.ByteUtil;
import command.FotaCommand;
import command.FotaTaskState;
import command.base.BaseCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;
import race.CompareCommand;
import racecmd.EraseStatusCommand;

/**
 * The 155x update's commands to the device as a whole (written from its callers). The variant
 * picks the command: 0 inquiry of the update partition (0x1C00), 1 start transaction (0x1C0A),
 * 2 which side the agent is (0x1C05), 3 update state of both sides (0x1C12), 4 commit of both
 * sides (0x1C13).
 */
public final class FotaCommandTask extends BaseCommand {
    public final int variant;

    public FotaCommandTask(Device device, int variant) {
        super(device);
        this.variant = variant;
        // Only variant 3 sets group to 0x5D; the other variants keep the group BaseCommand gives
        // them.
        switch (variant) {
            case 0:
                name = "00_InquiryFota";
                id = EraseStatusCommand.QUERY_PARTITION;
                type = FotaCommand.InquiryFota;
                break;
            case 1:
                name = "01_StartTranscation";
                id = EraseStatusCommand.START_TRANSACTION;
                type = FotaCommand.StartTranscation;
                break;
            case 2:
                name = "00_CheckAgentChannel";
                id = CompareCommand.AGENT_CHANNEL;
                type = FotaCommand.CheckAgentChannel;
                break;
            case 3:
                name = "00_TwsQueryState";
                id = CompareCommand.TWS_QUERY_STATE;
                group = 0x5D;
                type = FotaCommand.TwsQueryState;
                break;
            default:
                name = "TwsCommit";
                id = CompareCommand.TWS_COMMIT;
                type = FotaCommand.TwsCommit;
                break;
        }
    }

    @Override
    public void buildRequest() {
        CommandPacket request;
        // Each variant builds its packet with the request class's own constructor; only the
        // partition inquiry adds a payload, a single zero byte.
        switch (variant) {
            case 0:
                request = new EraseStatusCommand(0, new byte[]{0});
                break;
            case 1:
                request = new EraseStatusCommand(1);
                break;
            case 2:
                request = new CompareCommand(2);
                break;
            case 3:
                request = new CompareCommand(4);
                break;
            default:
                request = new CompareCommand(3);
                break;
        }
        queue.offer(request);
        pending.put(name, request);
    }

    @Override
    public void onResponse(int raceId, byte[] packet, byte status, int raceType) {
        // Looked up before the status check, so every successful branch below marks this same
        // packet.
        CommandPacket request = pending.get(name);
        if (status != 0) {
            handleStatus(status);
            return;
        }
        switch (variant) {
            case 0:
                // partition id, storage type, address and length of the partition the image goes to
                if (packet.length < 17) {
                    handleStatus((byte) 1);
                    return;
                }
                device.otaInfo.type = packet[7];
                device.otaInfo.storageType = packet[8];
                System.arraycopy(packet, 9, device.otaInfo.address, 0, 4);
                System.arraycopy(packet, 13, device.otaInfo.length, 0, 4);
                // Both caps get the agent's partition length here, while the both-sides partition
                // query in FotaStepTask reads a separate cap for the partner.
                int length = (int) ByteUtil.readUInt32(device.otaInfo.length);
                device.firstLimit = length;
                device.secondLimit = length;
                logger.d(name, "partition " + ByteUtil.toHexString("", device.otaInfo.address) + ", length " + length);
                break;
            case 2:
                // byte 7: 1 when the agent is the right earbud
                if (packet.length > 7) {
                    // Every registered listener is told which side the agent is; an answer of 7
                    // bytes or fewer tells no one but still marks the request done.
                    for (FotaListener listener : device.devices.values()) {
                        listener.onEnabledChanged(packet[7] == 1);
                    }
                }
                break;
            case 3:
                // bytes 7..8 and 9..10: the agent's and the partner's update state, low byte first
                if (packet.length >= 11 && device instanceof FotaManagerEx) {
                    // Example: bytes 0x11 0x03 give 0x0311. Only when both sides report 0x0311 is
                    // TwsCommit announced, and any other pair announces StartFota.
                    int agent = (packet[7] & 0xFF) | (packet[8] & 0xFF) << 8;
                    int partner = (packet[9] & 0xFF) | (packet[10] & 0xFF) << 8;
                    logger.d(name, "agent state " + Integer.toHexString(agent) + ", partner state " + Integer.toHexString(partner));
                    FotaManagerEx manager = (FotaManagerEx) device;
                    if (agent == 0x0311 && partner == 0x0311) {
                        manager.notifyDualAction(FotaTaskState.TwsCommit);
                    } else {
                        manager.notifyDualAction(FotaTaskState.StartFota);
                    }
                }
                break;
            default:
                break;
        }
        // Reached by variants 1 and 4 with any answer, and by variants 2 and 3 even when their
        // data was too short or the device is not a FotaManagerEx.
        request.status = PacketStatus.Success;
    }
}
