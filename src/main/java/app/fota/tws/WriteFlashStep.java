/*
 * Writes this side's regions: an agent on the right selects partnerRegions, otherwise
 * agentRegions. Each enabled region is cut into 256-byte blocks and blank blocks are dropped. The
 * rest are grouped into batches of batchSize entries, each queued and registered under the hex of
 * its first entry's header. Responses list the flash addresses written, and each address that
 * matches a key marks its batch successful. isCompleted returns true only when every registered
 * batch has succeeded, including when none were registered.
 */
package app.fota.tws;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import bytes.ByteUtil;
import bytes.Checksum;
import app.cache.BinaryFormat;
import fota.FotaHost;
import app.cmd.packet.PacketBatch;
import app.cmd.packet.PacketEntry;
import packet2.CommandPacket;
import packet2.PacketStatus;
import worker.FotaStep;

// Write Flash [22]
public final class WriteFlashStep extends FotaStep
{
	/**
	 * Number of queued batches set by prepare; used only in progress logs.
	 */
	public int total = 0;

	public WriteFlashStep(FotaHost host)
	{
		super(host);
		this.raceId = 0x0402;
		this.hasMultipleCommands = true;
		this.stepName = "22_TwsWrite";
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

		logger.d(this.stepName, "state = all resp collected");
		return true;
	}

	@Override
	public final void prepare()
	{
		logger.d("", "fota_step = TWS Write Flash");

		FotaHost host = this.host;
		// An agent on the right selects partnerRegions here, while the relay step picks the opposite map.
		HashMap<String, FlashRegion> regions = host.isAgentRight() ? partnerRegions : agentRegions;

		LinkedList<PacketEntry> entries = new LinkedList<PacketEntry>();

		// Split each enabled region into 256-byte blocks, skipping blank ones
		for (FlashRegion region : regions.values())
		{
			if (!region.enabled)
			{
				continue;
			}

			// The region address is read as unsigned 32-bit and cast to int; end is one past the
			// last byte.
			int start = (int) ByteUtil.readUInt32(region.address);
			int end = start + region.length;
			int offset = 0;
			for (int addr0 = start; addr0 < end;)
			{
				byte[] packet = new byte[3 + 256 + 2];
				Arrays.fill(packet, (byte) 0);

				int len = 256;

				// Only the final block can be shorter. For example, a 300-byte region gives a full
				// block and a 44-byte block, and the rest of the second block is padded with 0xFF.
				int addr1 = addr0 + len;
				if (addr1 > end)
				{
					len = end - addr0;
				}

				byte[] binary = new byte[256];
				Arrays.fill(binary, (byte) 0xFF);

				System.arraycopy(region.data, offset, binary, 0, len);

				boolean binEmpty = BinaryFormat.isBlank(binary);
				if (binEmpty)
				{
					offset += 0x100;
					addr0 = addr1;
					continue;
				}

				Checksum checksum = new Checksum();
				checksum.update(binary, 0x0000, 0x100);
				// The low byte of the checksum over all 256 padded bytes goes into the entry.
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

		// Full batches only. For example, 7 entries with a batchSize of 3 give batches at 0 and 3,
		// and entry 6 then goes alone into the remainder batch.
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

		this.total = this.cmdQueue.size();
		this.completedCount = 0;
	}

	@Override
	public final String describeResponse(int commandId, int raceType, byte[] response)
	{
		String msg = "";
		try
		{
			int headerEnd = 5;
			// Reads the same layout as onResponse but without bounds checks. A failure before the
			// header text is built returns "", and a failure after it returns the partial text.
			byte status = response[headerEnd + 1];
			byte recipient = response[headerEnd + 2];
			byte numOfAddresses = response[headerEnd + 3];
			byte[] addresses = null;

			addresses = new byte[4 * numOfAddresses];
			System.arraycopy(response, headerEnd + 4, addresses, 0, addresses.length);

			msg = "rsp = " + this.stepName + ", race_id = 0x" + String.format("%04X", commandId & 0xFFFF);
			for (int i = 0; i < numOfAddresses; i++)
			{
				byte[] addr = new byte[4];
				System.arraycopy(addresses, i * 4, addr, 0, addr.length);
				msg += ", flash_address = " + ByteUtil.toHexString("", addr);
			}
			msg += ", race_type = 0x" + ByteUtil.byteToHex((byte) raceType);
			msg += ", status = 0x" + ByteUtil.byteToHex(status);
		}
		catch (Exception e)
		{
			logger.e(e);
		}

		return msg;
	}

	@Override
	public final boolean onResponse(byte[] response, byte status, int raceType)
	{
		if (status != 0)
		{
			return false;
		}

		int headerEnd = 5;
		if (response.length < headerEnd + 4)
		{
			return false;
		}
		byte recipient = response[headerEnd + 2];
		byte numOfAddresses = response[headerEnd + 3];
		// A negative count, or one whose addresses would overrun the response, is rejected before
		// any array is sized.
		if (numOfAddresses < 0 || 4 * numOfAddresses > response.length - (headerEnd + 4))
		{
			return false;
		}
		byte[] addresses = new byte[4 * numOfAddresses];
		System.arraycopy(response, headerEnd + 4, addresses, 0, addresses.length);

		// Update command status according to address in response
		for (int i = 0; i < numOfAddresses; i++)
		{
			byte[] addr = new byte[4];
			System.arraycopy(addresses, i * 4, addr, 0, addr.length);
			String key = ByteUtil.toHexString("", addr);

			// Each listed address must equal a batch key from enqueueBatch; addresses that match
			// nothing are ignored.
			CommandPacket command = (CommandPacket) this.cmdMap.get(key);
			if (command != null)
			{
				if (command.status == PacketStatus.Success) // Already successful
				{
					// Returns at the first batch that already succeeded, leaving any later
					// addresses in this response unprocessed.
					return false;
				}
				command.status = PacketStatus.Success;
				this.completedCount++;
				String msg = String.format(Locale.US, "WriteFlash: %d / %d", this.completedCount, this.total); logger.d(this.stepName, "state = " + msg);
			}
		}

		return true;
	}

	/**
	 * Empty lists are not queued. The entry count is narrowed to a byte, and registering a second
	 * batch under the same key replaces the first in cmdMap.
	 */
	public final void enqueueBatch(LinkedList<PacketEntry> list)
	{
		PacketEntry[] entries = list.toArray(new PacketEntry[list.size()]);
		if (entries.length == 0)
		{
			return;
		}

		FotaHost host = this.host;
		PacketBatch command = new PacketBatch(host.getCommandId(), (byte) entries.length, entries);
		this.cmdQueue.offer(command);
		this.cmdMap.put(ByteUtil.toHexString("", entries[0].header), command);
	}
}
