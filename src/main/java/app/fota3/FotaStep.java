/*
 * Runs one FOTA request/response step on the host. prepare queues a command, and onResponse parses
 * its reply, checking the status byte and rejecting a repeat once the command is marked Success.
 * Variant 0 copies partition id, storage type, address and length into the host, calls
 * host.onFotaFinished and checks the bin stream size against the partition length. Variant 3 hands
 * two two-byte keys to host.storeKeys. For variant 2, isErrorOccurred also signals the host when
 * no error is set.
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

/**
 * The variant selects the step: 0 inquiry, 1 start transaction, 2 TWS commit, 3 TWS query state.
 * The constructor, prepare and onResponse each switch on it and must stay aligned.
 */
public final class FotaStep extends worker.FotaStep {
    public final int variant;

	public FotaStep(FotaHost host, int variant) {
    	super(host);
    	this.variant = variant;
		// Fields not set here keep their base-class values. Variants 2 and 3 take commandId from
		// the command built in prepare.
		switch(variant) {
		case 1:
	    	this.raceId = 7178;
	    	this.stepName = "01_StartTranscation";
	    	break;
		case 2:
	    	this.raceType = 90;
	    	this.timeoutMs = 15_000;
	    	this.stepName = "TwsCommit";
	    	break;
		case 3:
	    	this.raceId = 7186;
	    	this.raceType = 93;
	    	this.stepName = "00_TwsQueryState";
	    	break;
    	// Variant 0 and any value outside 1 to 3 take this branch, with raceId 7168.
    	default:
	    	this.raceId = 7168;
	    	this.stepName = "00_InquiryFota";
		}
	}

	@Override
	public boolean isErrorOccurred() {
		switch(variant) {
		case 2:
			// Each call made while no error is set logs the wait and calls host.onDelayComplete
			// again.
			if(!this.errorOccurred) {
				this.logger.d(this.stepName, "state = wait for Disconnected/RHO Done event with timeout 15 sec");
				this.host.onDelayComplete();
			}
		}
		return this.errorOccurred;
	}

	@Override
	public void prepare() {
		// Each request is queued and also recorded under stepName. onResponse uses that record
		// to find the command and to reject repeat replies.
		final Map pending = this.pending;
		final ConcurrentLinkedQueue queue = this.queue;
		switch(variant) {
		case 0: {
	        this.logger.d("", "fota_step = Query Partition Info");
			final byte[] data = new byte[1];
			data[0] = 0x00;
			EraseStatusCommand command = new EraseStatusCommand(0, data);
			queue.offer(command);
			pending.put(stepName, command);
			break;
		}
		// Variants 0 and 1 do not copy command.id into raceId, so they keep the constructor's 7168
		// and 7178.
		case 1: {
			EraseStatusCommand command = new EraseStatusCommand(1);
			queue.offer(command);
			pending.put(stepName, command);
			break;
		}
		case 2: {
	        this.logger.d("", "fota_step = TWS Commit");
			CompareCommand command = new CompareCommand(3);
    		this.raceId = command.id;
			queue.offer(command);
			pending.put(stepName, command);
			break;
		}
		default: {
	        this.logger.d("", "fota_step = FOTA TwsQueryState");
			CompareCommand command = new CompareCommand(4);
    		this.raceId = command.id;
			queue.offer(command);
			pending.put(stepName, command);
		}}
	}

	@Override
	public boolean onResponse(byte[] data, byte status, int raceType) {
		final LinkedHashMap pending = this.pending;
		final LorvevelLogger logger = this.logger;
		final FotaHost host = this.host;
		switch(variant) {
		case 0: {
			byte partition_id;
			byte storageType;
			byte[] partition_address_byte = new byte[4];
			byte[] partition_length_byte = new byte[4];
			int partitionLength;
			int leftLimit, rightLimit;
			InputStream right_is;
			int right_bin_file_size;
			int left_bin_file_size;
			// A nonzero status returns false without setting the error flag. Past this point the
			// reply must hold at least 17 bytes: partition id at 7, storage type at 8, address at
			// 9-12 and length at 13-16.
			if(status != 0x00) return false;
			CommandPacket command = (CommandPacket) pending.get(this.stepName);
			if(command.status == PacketStatus.Success) return false;
			command.status = PacketStatus.Success;
			partition_id = data[7];
			// host.onFotaFinished runs as soon as the partition id is read, before the size check,
			// so it is called even if the bin later proves too large.
			host.onFotaFinished();
            AncLogHelper.logValue("variable = partition ID: ", partition_id, logger, this.stepName);
			storageType = data[8];
			host.setResponseCode(storageType);
            AncLogHelper.logValue("variable = storageType: ", storageType, logger, this.stepName);
			System.arraycopy(data, 9, partition_address_byte, 0, 4);
			int partitionAddress = (int) ByteUtil.readUInt32(partition_address_byte);
			host.setPacketSize(partitionAddress);
			logger.d(this.stepName, "variable = partitionAddress: " + ByteUtil.toHexString("", partition_address_byte) + " =  " + partitionAddress);
			System.arraycopy(data, 13, partition_length_byte, 0, 4);
			partitionLength = (int) ByteUtil.readUInt32(partition_length_byte);
			host.setTimeout(partitionLength);
			logger.d(this.stepName, "variable = partitionLength: " + ByteUtil.toHexString("", partition_length_byte) + "  = " + partitionLength);
			right_is = host.getInputStream();
		    // Both branches compute the same value, so isAgentRight does not change either limit
		    // here.
		    if(host.isAgentRight()) {
		    	// Each limit is the partition length (host.getTimeout()) minus 4 KB. For example,
		    	// 0x100000 gives 0xFF000.
		    	rightLimit = host.getTimeout() - (1024 * 4);
		    	leftLimit = host.getTimeout() - (1024 * 4);
		    } else {
		    	leftLimit = host.getTimeout() - (1024 * 4);
		    	rightLimit = host.getTimeout() - (1024 * 4);
		    }
			try {
				right_bin_file_size = right_is.available();
				left_bin_file_size = right_is.available();
				// round the sizes up to whole 4 KB blocks
				if((right_bin_file_size % 4096) != 0 ) {
					right_bin_file_size = right_bin_file_size / 4096 + 1;
					right_bin_file_size = right_bin_file_size * 4096;
				}
				if((left_bin_file_size % 4096) != 0 ) {
					left_bin_file_size = left_bin_file_size / 4096 + 1;
					left_bin_file_size = left_bin_file_size * 4096;
				}
				// A limit of zero or less disables that check, and an error here still lets the
				// method return true.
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
		}
		case 1: {
			// A nonzero status just returns false without an error, unlike variant 2, which
			// records COMMIT_FAIL.
			if(status != 0x00) return false;
			CommandPacket command = (CommandPacket) pending.get(this.stepName);
			if(command.status == PacketStatus.Success) return false;
			command.status = PacketStatus.Success;
			return true;
		}
		case 2: {
			if(status != 0x00) {
				this.errorOccurred = true;
                this.errorResult = FotaResult.COMMIT_FAIL;
				return false;
			}
			CommandPacket command = (CommandPacket) pending.get(this.stepName);
			if(command.status == PacketStatus.Success) return false;
			command.status = PacketStatus.Success;
			return true;
		}
		default: {
			// A reply with a race type other than 93 is logged and ignored.
			if(raceType != 93) {
                AncLogHelper.logValue("state = raceType: ", raceType, logger, this.stepName);
				return false;
			}
			if(status != 0x00) return false;
			CommandPacket command = (CommandPacket) pending.get(this.stepName);
			if(command.status == PacketStatus.Success) return false;
			command.status = PacketStatus.Success;
			// Bytes 7-8 form data_key and bytes 9-10 form lc_key, so the reply needs at least 11
			// bytes.
			byte[] data_key = new byte[2];
			byte[] lc_key = new byte[2];
			data_key[0] = data[7];
			data_key[1] = data[8];
			lc_key[0] = data[9];
			lc_key[1] = data[10];
			host.storeKeys(data_key, lc_key);
			return true;
		}}
	}
}
