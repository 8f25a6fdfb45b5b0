/*
 * Sends one integrity-check request (command id 7169, payload 0x01, relay type, host command id)
 * and handles its reply. prepare queues the packet and records it in pending under stepName.
 * onResponse looks it up there and logs reply bytes 7 to 9. A zero status marks it Success with no
 * skip; any other status sets the partner-integrity skip type and the error flag.
 */
package app.fota3;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import fota.RelayFotaManager;
import packet2.CommandPacket;
import packet2.PacketStatus;
import worker.FotaStage;

public final class CheckIntegrityRelayStep extends worker.FotaStep {

	public final byte relayType;
    /**
     * Set by onResponse as soon as the pending command is found, before the status is checked, so
     * a failed reply also counts as completed.
     */
    public boolean completed;

	public CheckIntegrityRelayStep(RelayFotaManager host) {
		super(host);
		this.relayType = 1;
		this.completed = false;
		this.raceId = 7169;
        this.stepName = "FotaStage_04_CheckIntegrityRelay";
        this.raceType = 93;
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
        out.write(this.relayType);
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
			// A reply that arrives after the command is already Success returns false and changes
			// nothing.
			if(command.status == PacketStatus.Success) {
				return false;
			}
		}

		// The reply must hold at least 10 bytes; bytes 7 to 9 are only logged and do not affect
		// the outcome.
		byte stage = response[7];
		this.logger.d(this.stepName, String.format("state = recipientCount: %02X", stage));
		final byte agent = response[8];
		this.logger.d(this.stepName, String.format("state = recipient: %02X", agent));
		final byte result = response[9];
		this.logger.d(this.stepName, String.format("state = storageType: %02X", result));

		if (status == 0x00) {
			command.status = PacketStatus.Success;
			this.skipType = FotaStage.SkipType.None;
		}
        else {
			this.skipType = FotaStage.SkipType.WritePartnerStateCheckIntegrity_stages;
            this.errorOccurred = true;
		}
		return true;
	}
}
