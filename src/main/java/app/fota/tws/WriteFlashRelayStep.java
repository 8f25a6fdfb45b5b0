/*
 * Writes the regions of the opposite side from WriteFlashStep through a relay. Each enabled region
 * is cut into 256-byte blocks, blank blocks are dropped, and the rest are grouped into batches of
 * batchSize entries. Each batch is queued and registered under the hex of its first entry's
 * header. Responses list flash addresses, and each address that matches a batch key marks that
 * batch successful; isCompleted waits until every registered batch has succeeded.
 */
package app.fota.tws;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import bytes.ByteUtil;
import bytes.Checksum;
import app.cache.BinaryFormat;
import fota.RelayFotaManager;
import app.cmd.packet.PacketBatch;
import app.cmd.packet.PacketEntry;
import packet2.CommandPacket;
import packet2.PacketStatus;
import worker.FotaStep;

// Write Flash (Diff: Relay) [22]
public final class WriteFlashRelayStep extends FotaStep
{
	/**
	 * Number of queued batches, not blocks; set by prepare.
	 */
	public int total = 0;

	public WriteFlashRelayStep(RelayFotaManager manager)
	{
		super(manager);
		this.raceId = 3329;
		this.raceType = 93;
		this.relayRaceId = 1026;
		this.relayRaceType = 91;
		this.isRelay = true;
	}

	@Override
	public final boolean isCompleted()
	{
		for (CommandPacket command : (Collection<CommandPacket>) this.cmdMap.values())
		{
			if (command.status != PacketStatus.Success)
			{
				return false;
			}
		}

		logger.d("FotaStage_22_TwsProgramDiffFotaStorageRelay", "all resp collected");
		return true;
	}

	@Override
	public final void prepare()
	{
		// The relay writes the regions of the opposite side
		HashMap<String, FlashRegion> regions = this.host.isAgentRight() ? agentRegions : partnerRegions;

		LinkedList<PacketEntry> entries = new LinkedList<PacketEntry>();

		// Split each enabled region into 256-byte blocks, skipping blank ones
		for (FlashRegion region : regions.values())
		{
			if (!region.enabled)
			{
				continue;
			}

			// The address is read as unsigned 32-bit and cast to int. end is one past the region's
			// last byte.
			int start = (int) ByteUtil.readUInt32(region.address);
			int end = start + region.length;
			int offset = 0;
			for (int addr0 = start; addr0 < end;)
			{
				byte[] packet = new byte[3 + 256 + 2];
				Arrays.fill(packet, (byte) 0);

				int len = 256;

				int addr1 = addr0 + len;
				// Only the final block can be shorter. For example, a region of 600 bytes gives
				// blocks of 256, 256 and 88, and the 88-byte tail is padded with 0xFF up to 256.
				if (addr1 > end)
				{
					len = end - addr0;
				}

				byte[] binary = new byte[256];
				Arrays.fill(binary, (byte) 0xFF);

				// offset advances in step with addr0, so region.data must hold at least
				// region.length bytes.
				System.arraycopy(region.data, offset, binary, 0, len);

				boolean binEmpty = BinaryFormat.isBlank(binary);
				// A skipped block still advances both the offset and the address, so the blocks
				// after it keep their true flash addresses.
				if (binEmpty)
				{
					offset += 0x100;
					addr0 = addr1;
					continue;
				}

				Checksum checksum = new Checksum();
				checksum.update(binary, 0x0000, 0x100);
				// Only the low byte of the checksum over the full padded 256 bytes is kept, and it
				// becomes the entry's first argument.
				packet[0] = (byte) (checksum.value & 0xFF);

				byte[] flashAddress = ByteUtil.intToBytes(addr0);
				System.arraycopy(flashAddress, 0, packet, 1, 4);
				System.arraycopy(binary, 0, packet, 5, 0x100);

				PacketEntry entry = new PacketEntry(packet[0], flashAddress, binary);
				entries.add(entry);

				offset += 0x100;
				addr0 = addr1;
			}
		}

		// Builds full batches only. For example, 10 entries with a batchSize of 4 give batches
		// starting at 0 and 4, and the remainder step then adds entries 8 and 9.
		for (int i = 0; i < entries.size() && i + batchSize <= entries.size(); i += batchSize)
		{
			LinkedList<PacketEntry> list = new LinkedList<PacketEntry>();
			for (int j = 0; j < batchSize; j++)
			{
				list.add(entries.get(i + j));
			}
			enqueueBatch(list);
		}

		int numOfRemainingPkts = entries.size() % batchSize;
		if (numOfRemainingPkts > 0)
		{
			LinkedList<PacketEntry> list = new LinkedList<PacketEntry>();
			for (int i = entries.size() - numOfRemainingPkts; i < entries.size(); i++)
			{
				list.add(entries.get(i));
			}
			enqueueBatch(list);
		}

		// Taken after enqueueBatch, so empty batches, which are not queued, are not counted.
		this.total = this.cmdQueue.size();
		this.completedCount = 0;
	}

	@Override
	public final boolean onResponse(byte[] response, byte status, int raceType)
	{
		if (status != 0)
		{
			return false;
		}

		// Expected layout: byte 7 holds the recipient, byte 8 the address count, and 4-byte
		// addresses follow from byte 9.
		int headerEnd = 5;
		if (response.length < headerEnd + 4)
		{
			return false;
		}
		byte recipient = response[headerEnd + 2];
		byte numOfAddresses = response[headerEnd + 3];
		// The count is a signed byte; negative values, and counts whose addresses would run past
		// the end of the response, are rejected.
		if (numOfAddresses < 0 || 4 * numOfAddresses > response.length - (headerEnd + 4))
		{
			return false;
		}
		byte[] addresses = new byte[4 * numOfAddresses];
		System.arraycopy(response, headerEnd + 4, addresses, 0, addresses.length);

		String msg = String.format(Locale.US, "state = Current queue size: %d", this.cmdQueue.size());
		LorvevelLogger logger = this.logger;
		logger.d("FotaStage_22_TwsProgramDiffFotaStorageRelay", msg);

		// Update command status according to address in response
		for (int i = 0; i < numOfAddresses; i++)
		{
			byte[] addr = new byte[4];
			System.arraycopy(addresses, i * 4, addr, 0, addr.length);
			String key = ByteUtil.toHexString("", addr);

			// Only addresses equal to a key built in enqueueBatch update a batch; other addresses
			// are ignored.
			CommandPacket command = (CommandPacket) this.cmdMap.get(key);
			if (command != null)
			{
				if (command.status == PacketStatus.Success) // Already successful
				{
					logger.d("FotaStage_22_TwsProgramDiffFotaStorageRelay", "state = cmd isRespStatusSuccess, skip");
					// Returns at the first address whose batch already succeeded, so the addresses
					// after it in this response are not processed.
					return false;
				}
				logger.d("FotaStage_22_TwsProgramDiffFotaStorageRelay", "state = cmd.setIsRespStatusSuccess(); addr:" + ByteUtil.toHexString("", command.address));
				command.status = PacketStatus.Success;
				this.completedCount++;
				msg = String.format(Locale.US, "WriteFlash: %d / %d", this.completedCount, this.total);
				logger.d("FotaStage_22_TwsProgramDiffFotaStorageRelay", "state = " + msg);
			}
		}

		return true;
	}

	/**
	 * Queues one batch command, skipping empty lists. The entry count is cast to a byte, and a
	 * later batch with the same key replaces the earlier one in cmdMap.
	 */
	public final void enqueueBatch(LinkedList<PacketEntry> list)
	{
		PacketEntry[] entries = list.toArray(new PacketEntry[list.size()]);
		if (entries.length == 0)
		{
			return;
		}

		PacketBatch command = new PacketBatch(this.host.getCommandId(), (byte) entries.length, entries);
		this.cmdQueue.offer(command);
		this.cmdMap.put(ByteUtil.toHexString("", entries[0].header), command);
	}
}
