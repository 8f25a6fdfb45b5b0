/*
 * Runs one of six agent-side FOTA steps picked by variant; the constructor, prepare and onResponse
 * each switch on it. prepare builds the step's command, queues it and records it in pending under
 * stepName. onResponse finds that record, drops non-zero statuses and repeat replies, and for some
 * variants copies reply fields into the host. Variant 3 also reads the agent and partner partition
 * layout and checks both bin streams against it. Variant 4 passes the agent-is-right flag to
 * host.setCommitting. For variants 1 and 2, isErrorOccurred also signals the host when no error is
 * set.
 */
package app.fota3;

import com.lorvevel.liblogger.LorvevelLogger;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import bytes.ByteUtil;
import fota.FotaHost;
import fota.FotaResult;
import racecmd.EraseStatusCommand;
import lorvevel.listeners.AncLogHelper;
import race.CompareCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;

public final class FotaAgentStep extends worker.FotaStep {
    /**
     * Only 0 to 5 line up across the three switches. The constructor sends 0 and any unlisted
     * value to its default. prepare and onResponse handle 0 explicitly and send other unlisted
     * values down the variant 5 path.
     */
    public final int variant;

	public FotaAgentStep(FotaHost host, int variant) {
        super(host);
        this.variant = variant;
		// Variants 2 to 5 get commandId from the command built in prepare. Variant 1 sends
		// the 7170 set here.
		switch(variant) {
		case 1:
	        this.raceId = 7170;
	        this.raceType = 90;
	        this.stepName = "05_Commit";
	        break;
		case 2:
	        this.raceType = 93;
	        this.timeoutMs = 15_000;
	        this.stepName = "FotaStageRoleSwitch";
	        break;
		case 3:
	        this.raceType = 93;
	        this.stepName = "FotaStageTwsQueryPartition";
	        break;
		case 4:
	        this.stepName = "00_CheckAgentChannel";
	        break;
		case 5:
	        this.raceType = 93;
	        this.stepName = "01_TwsStartTranscation";
	        break;
		default:
	        this.raceId = 7172;
	        this.stepName = "00_QueryState";
		}
	}

	@Override
	public boolean isErrorOccurred() {
		final FotaHost host = this.host;
		final LorvevelLogger logger = this.logger;
		switch (variant) {
		case 1:
			if(!errorOccurred) {
				logger.d(this.stepName, "state = wait for Disconnected/RHO Done event with timeout 15 sec");
				host.onDelayComplete();
			}
			break;
		case 2:
			if(!errorOccurred) {
				logger.d(this.stepName, "state = wait for Disconnected/RHO Done event with timeout 15 sec");
				host.onDelayComplete();
			}
		}
		return errorOccurred;
	}

	@Override
	public void prepare() {
        final Map pending = this.pending;
        final ConcurrentLinkedQueue queue = this.queue;
        CommandPacket command;
        switch (variant) {
		// Unlike cases 2 to 5, variant 0 leaves raceId at the constructor's 7172.
		case 0:
	        this.logger.d("", "fota_step = FOTA QueryState");
	        command = new CompareCommand(1);
			queue.offer(command);
			pending.put(stepName, command);
			break;
		case 1:
	        this.logger.d("", "fota_step = Commit");
	        // The commit payload is a single zero byte, sent with type 90 and raceId 7170.
	        final byte[] data = new byte[1];
	        data[0] = 0;
	        command = new CommandPacket((byte) 90, this.raceId, data);
			queue.offer(command);
			pending.put(stepName, command);
			break;
		case 2:
	        this.logger.d("", "fota_step = RHO");
			command = new EraseStatusCommand(6);
    		this.raceId = command.id;
			queue.offer(command);
			pending.put(stepName, command);
			break;
		case 3:
	        this.logger.d("", "fota_step = TWS Query Partition Info");
	        command = new EraseStatusCommand(4, new byte[] {0});
    		this.raceId = command.id;
			queue.offer(command);
			pending.put(stepName, command);
			break;
		case 4:
			command = new CompareCommand(2);
    		this.raceId = command.id;
			queue.offer(command);
			pending.put(stepName, command);
			break;
        default:
	        command = new EraseStatusCommand(5);
    		this.raceId = command.id;
			queue.offer(command);
			pending.put(stepName, command);
        }
	}

	@Override
	public boolean onResponse(byte[] data, byte status, int raceType) {
		LinkedHashMap pending = this.pending;
		final LorvevelLogger logger = this.logger;
		final FotaHost host = this.host;
		switch (this.variant) {
		case 0:
			// A nonzero status returns false without setting the error flag, unlike variants 1 and
			// 2.
			if(status != 0x00) return false;
			final CommandPacket command0 = (CommandPacket) pending.get(this.stepName);
			if(command0.status == PacketStatus.Success) return false;
			command0.status = PacketStatus.Success;
			// Reply bytes 7 and 8 go to the host as a two-byte array, so the reply must hold at
			// least 9 bytes.
			host.handleResponse(new byte[] {data[7], data[8]});
			return true;
		case 1:
			if(status != 0x00) {
				this.errorOccurred = true;
                this.errorResult = FotaResult.COMMIT_FAIL;
				return false;
			}
			final CommandPacket command = (CommandPacket) pending.get(this.stepName);
			if(command.status == PacketStatus.Success) return false;
			command.status = PacketStatus.Success;
			return true;
		case 2:
			if(status != 0x00) {
				this.errorOccurred = true;
                this.errorResult = FotaResult.RHO_FAIL;
				return false;
			}
			CommandPacket command1 = (CommandPacket) pending.get(this.stepName);
			if(command1.status == PacketStatus.Success) return false;
			command1.status = PacketStatus.Success;
			return true;
		case 3:
			// A reply with another race type is logged and ignored before its status is read.
			if(raceType != 93) {
                AncLogHelper.logValue("state = raceType: ", raceType, logger, this.stepName);
				return false;
			}
			if(status != 0x00) return false;
			CommandPacket command2 = (CommandPacket) pending.get(this.stepName);
			if(command2.status == PacketStatus.Success) return false;
			command2.status = PacketStatus.Success;
			final byte stage3 = data[7];

			// Layout used here: byte 8 is the storage type, 9-12 the agent address, 13-16 the
			// agent length, 18-21 the partner address and 22-25 the partner length, so the reply
			// must hold at least 26 bytes.
			byte storage = data[8];  // agent storage type
			host.setResponseCode(storage);
            AncLogHelper.logValue("state = agent storageType: ", storage, logger, this.stepName);

			final byte[] agent_partition_address_byte = new byte[4];
			System.arraycopy(data, 9, agent_partition_address_byte, 0, 4);
			final byte[] agent_partition_length_byte = new byte[4];
			System.arraycopy(data, 13, agent_partition_length_byte, 0,4);

			final byte stage5 = data[17];
			final byte[] partner_partition_address_byte = new byte[4];
			System.arraycopy(data, 18, partner_partition_address_byte, 0, 4);
			final byte[] partner_partition_length_byte = new byte[4];
			System.arraycopy(data, 22, partner_partition_length_byte, 0, 4);

			final int agentAddress = (int) ByteUtil.readUInt32(agent_partition_address_byte);
			final int agentLength = (int) ByteUtil.readUInt32(agent_partition_length_byte);

			// Only storage type 1 may report agent address 0. Any other type with address 0 sets
			// the error and returns false before the host setters run, with the command already
			// marked Success.
			if (storage != 1 && agentAddress == 0) {
				this.errorOccurred = true;
				return false;
			}
			host.setPacketSize(agentAddress);
			host.setTimeout(agentLength);
			final int partnerPartition = (int) ByteUtil.readUInt32(partner_partition_address_byte);
			final int partnerTimeout = (int) ByteUtil.readUInt32(partner_partition_length_byte);
			// The partner address and length go to the block-size and progress setters. The
			// limits below read back getProgress and getTimeout.
			host.setBlockSize(partnerPartition);
			host.setProgress(partnerTimeout);
			final InputStream agent_is = host.getInputStream();
			final InputStream partner_is = host.openInputStream();
			try {
				final int leftLimit, rightLimit;
				final int agent_bin_file_size, partner_bin_file_size;
			    // agent_is is checked against the agent partition (getTimeout) minus 4 KB and
			    // partner_is against the partner partition (getProgress) minus 4 KB. The flag
			    // only decides which one is logged as right and which as left.
			    if(host.isAgentRight()) {
			    	rightLimit = host.getTimeout() - (1024 * 4);
			    	leftLimit = host.getProgress() - (1024 * 4);
					agent_bin_file_size = agent_is.available();
					partner_bin_file_size = partner_is.available();
			    } else {
			    	leftLimit = host.getTimeout() - (1024 * 4);
			    	rightLimit = host.getProgress() - (1024 * 4);
					agent_bin_file_size = partner_is.available();
					partner_bin_file_size = agent_is.available();
			    }
				// right_bin_file_size holds agent_is's size when the agent is right and
				// partner_is's otherwise, matching the limits picked above.
				int right_bin_file_size = agent_bin_file_size;
				int left_bin_file_size = partner_bin_file_size;
				// round the sizes up to whole 4 KB blocks
				if((right_bin_file_size % 4096) != 0 ) {
					right_bin_file_size = right_bin_file_size/4096 + 1;
					right_bin_file_size = right_bin_file_size * 4096;
				}
				if((left_bin_file_size % 4096) != 0 ) {
					left_bin_file_size = left_bin_file_size/4096 + 1;
					left_bin_file_size = left_bin_file_size * 4096;
				}
				// A limit of zero or less, as when a partition is 4 KB or smaller, turns that
				// check off. Both checks can fail, and both set the same result.
				if((rightLimit > 0) && (right_bin_file_size > rightLimit)) {
					logger.e(this.stepName, "error = Right Bin File Size is too large");
					this.errorOccurred = true;
	                this.errorResult = FotaResult.FOTA_BIN_FILE_SIZE_TOO_LARGE;
				}
				if((leftLimit > 0) && (left_bin_file_size > leftLimit)) {
					logger.e(this.stepName, "error = Left Bin File Size is too large");
					this.errorOccurred = true;
	                this.errorResult = FotaResult.FOTA_BIN_FILE_SIZE_TOO_LARGE;
				}
			} catch (Exception e) {
	            logger.e(e);
	            this.errorOccurred = true;
	            this.errorResult = FotaResult.EXCEPTION;
			}
			return true;
		case 4:
			if(raceType != 91) {
                AncLogHelper.logValue("state = raceType: ", raceType, logger, this.stepName);
				return false;
			}
			if(status != 0x00) return false;
			final CommandPacket command4 = (CommandPacket) pending.get(this.stepName);
			if(command4.status == PacketStatus.Success) return false;
			command4.status = PacketStatus.Success;
			// Byte 7 equal to 1 means agent-is-right; any other value gives false.
			final boolean agentIsRight = (data[7] == 1);
			logger.d(this.stepName, "state = agentIsRight: " + agentIsRight);
			host.setCommitting(agentIsRight);
			return true;
		default:
			if(raceType != 93) {
                AncLogHelper.logValue("state = raceType: ", raceType, logger, this.stepName);
				return false;
			}
			if(status != 0x00) return false;
			// The default path, variant 5, only acknowledges the reply and passes nothing to the
			// host.
			CommandPacket command5 = (CommandPacket) pending.get(this.stepName);
			if(command5.status == PacketStatus.Success) return false;
			command5.status = PacketStatus.Success;
			return true;
		}
	}
}
