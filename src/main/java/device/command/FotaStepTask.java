/*
 * Runs one per-device step of the 155x update through the BaseCommand cycle. The constructor picks
 * the name, command id and FotaCommand type by variant, buildRequest queues one packet under that
 * name, and onResponse parses the answer and marks it Success. Variant 3 and any unlisted value
 * fall to the state query. The commit sets committing and the role switch sets rhoInProgress on
 * the device. The next state query reads committing in onState to decide whether to finish, report
 * a failure or start an update.
 */
package device.command;

import android.os.Handler;

import app.fota.Device;
import app.fota.FotaManagerEx;
import app.fota.FotaStarter;
import bytes.ByteUtil;
import command.FotaCommand;
import command.FotaRecoveryStep;
import command.FotaResult;
import command.base.BaseCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;
import race.CompareCommand;
import racecmd.EraseStatusCommand;
import state.QueryState;

/**
 * The 155x update's steps of one device's update state (written from its callers). The variant
 * picks the step: 0 query of the update state (0x1C04), 1 commit (0x1C02), 2 partitions of both
 * sides (0x1C10), 4 role switch (0x1C14).
 * <p>
 * The state query decides what comes next: 0x0211 means the image is written and waits for the
 * commit; after a commit 0x0101 means the new firmware runs; any other state starts the update
 * (FotaStarter, one second later) unless one is running.
 */
public final class FotaStepTask extends BaseCommand {
    public final int variant;

    public FotaStepTask(Device device, int variant) {
        super(device);
        this.variant = variant;
        switch (variant) {
            case 1:
                name = "05_Commit";
                id = 0x1C02;
                type = FotaCommand.Commit;
                break;
            case 2:
                name = "FotaStageTwsQueryPartition";
                id = EraseStatusCommand.TWS_QUERY_PARTITION;
                type = FotaCommand.TwsQueryPartition;
                break;
            case 4:
                name = "FotaStageRoleSwitch";
                id = EraseStatusCommand.ROLE_SWITCH;
                type = FotaCommand.RoleSwitch;
                break;
            default:
                name = "00_QueryState";
                id = CompareCommand.QUERY_STATE;
                type = FotaCommand.QueryState;
                break;
        }
    }

    @Override
    public void buildRequest() {
        CommandPacket request;
        switch (variant) {
            case 1:
                // The commit carries the partition id that a partition query's answer stored in
                // otaInfo.type.
                request = new CommandPacket(CommandPacket.TYPE_CMD, 0x1C02, new byte[]{device.otaInfo.type});
                break;
            case 2:
                request = new EraseStatusCommand(4, new byte[]{0});
                break;
            case 4:
                request = new EraseStatusCommand(6);
                break;
            default:
                request = new CompareCommand(1);
                break;
        }
        queue.offer(request);
        pending.put(name, request);
    }

    @Override
    public void onResponse(int raceId, byte[] packet, byte status, int raceType) {
        if (status != 0) {
            handleStatus(status);
            return;
        }
        switch (variant) {
            case 0:
                if (packet.length < 9) {
                    handleStatus((byte) 1);
                    return;
                }
                // The state is read low byte first: bytes 0x11 0x02 give 0x0211.
                onState((packet[7] & 0xFF) | (packet[8] & 0xFF) << 8);
                break;
            case 2:
                // agent then partner: partition id, storage type, address, length (10 bytes each)
                if (packet.length < 27) {
                    handleStatus((byte) 1);
                    return;
                }
                // The agent's block (bytes 7..16) fills otaInfo and firstLimit. Of the partner's
                // block (17..26) only its length, bytes 23..26, is kept, as secondLimit.
                device.otaInfo.type = packet[7];
                device.otaInfo.storageType = packet[8];
                System.arraycopy(packet, 9, device.otaInfo.address, 0, 4);
                System.arraycopy(packet, 13, device.otaInfo.length, 0, 4);
                device.firstLimit = (int) ByteUtil.readUInt32(device.otaInfo.length);
                device.secondLimit = (int) ByteUtil.readUInt32(new byte[]{packet[23], packet[24], packet[25], packet[26]});
                break;
            case 1:
                // Makes the next state query act as the commit's check; onState clears the flag
                // again.
                device.committing = true;
                break;
            case 4:
                device.rhoInProgress = true;
                break;
            default:
                break;
        }
        pending.get(name).status = PacketStatus.Success;
    }

    private void onState(int state) {
        logger.d(name, "state: " + Integer.toHexString(state));
        // Set before the device check, so a plain Device also marks the query done.
        QueryState.done = true;
        if (!(device instanceof FotaManagerEx)) {
            return;
        }
        final FotaManagerEx manager = (FotaManagerEx) device;
        // After a commit the state alone decides the result: 0x0101 reports the update done, and
        // anything else, 0x0211 included, reports a failed commit. Either way the run is ended and
        // the stage reset to UNKNOWN.
        if (manager.committing) {
            manager.committing = false;
            manager.active = false;
            manager.actingFotaStage = FotaRecoveryStep.UNKNOWN;
            if (state == 0x0101) {
                manager.listenerMgr.notifyFotaDone();
            } else {
                manager.report(FotaCommand.Commit, FotaResult.COMMIT_FAIL);
            }
        } else if (state == 0x0211) {
            // 100 reports the transfer as complete for the acting role before the completion
            // event.
            manager.listenerMgr.notifyIndexChanged(100, manager.actingRole);
            manager.listenerMgr.notifyTransferCompleted();
        } else if (manager.actingFotaStage != FotaRecoveryStep.StartFota) {
            manager.actingFotaStage = FotaRecoveryStep.StartFota;
            if (manager.flashAllowed) {
                // Posted rather than run directly, so the starter begins only after this response
                // has been handled.
                new Handler(manager.context.getMainLooper()).postDelayed(new FotaStarter(manager), 1000L);
            }
        }
    }
}
