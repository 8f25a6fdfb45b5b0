/*
 * Sends an integrity-check request built like the relay step's, but with a caller-chosen check
 * type as the second payload byte, and turns the reply into a skip type. prepare queues the packet
 * and records it in pending. onResponse marks the step completed, rejects repeat replies and logs
 * bytes 7 to 9. It then decides success from the status byte, or failing that from byte 8.
 */
package app.fota3;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import fota.FotaHost;
import packet2.CommandPacket;
import packet2.PacketStatus;
import worker.FotaStage;

public final class CheckIntegrityStep extends worker.FotaStep {

	public byte checkType;
    public boolean completed;

	public CheckIntegrityStep(FotaHost host, byte checkType) {
		super(host);
		this.checkType = 0;
		this.completed = false;
		this.raceId = 7169;
		this.checkType = checkType;
        this.raceType = 93;
        this.stepName = "04_CheckIntegrity";
	}

	@Override
	public boolean isCompleted() {
		return this.completed;
	}

	@Override
	public void prepare() {
		final ConcurrentLinkedQueue queue = this.queue;
		CommandPacket command = new CommandPacket((byte) 0x5A, 7169, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(this.checkType);
        out.write(this.host.getCommandId());
		command.setPayload(out.toByteArray());
		queue.offer(command);
		this.pending.put(this.stepName, command);
	}

	@Override
	public boolean onResponse(byte[] response, byte status, int raceType) {
		CommandPacket command = (CommandPacket) this.pending.get(this.stepName);
		if(command != null) {
			this.completed = true;
			if(command.status == PacketStatus.Success) {
				return false;
			}
		}

		byte stage = response[7];
		this.logger.d(this.stepName, String.format("state = recipientCount: %02X", stage));
		final byte agent = response[8];
		this.logger.d(this.stepName, String.format("state = recipient: %02X", agent));
		final byte result = response[9];
		this.logger.d(this.stepName, String.format("state = storageType: %02X", result));

		// Status 0 succeeds. The skip type is None only when the host stage is All_stages;
		// otherwise the partner-integrity stages are skipped. recipientCounter rises by one either
		// way.
		if (status == 0x00) {
			command.status = PacketStatus.Success;
			if (this.host.getStage() != FotaStage.SkipType.All_stages) {
				this.skipType = FotaStage.SkipType.WritePartnerStateCheckIntegrity_stages;
				++this.recipientCounter;
			}
			else {
                this.skipType = FotaStage.SkipType.None;
				++this.recipientCounter;
			}
		}
        else if (agent == 0x01) {
			command.status = PacketStatus.Success;
			this.skipType = FotaStage.SkipType.WritePartnerStateCheckIntegrity_stages;
			++this.recipientCounter;
		}
		else {
			this.skipType = FotaStage.SkipType.WritePartnerStateCheckIntegrity_stages;
			this.errorOccurred = true;
		}
		return true;
	}
}
