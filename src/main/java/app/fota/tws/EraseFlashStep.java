/*
 * Builds one erase command per pair of pending flash regions, taking one region from each of the
 * two region maps. Commands are queued and registered in cmdMap under a key made from both
 * addresses. onResponse rebuilds that key from the response bytes and marks the matching command
 * successful. isCompleted reports the step done once every registered command has succeeded.
 * prepare must run first, because it fills the queue and the map and resets the counters.
 */
package app.fota.tws;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import bytes.ByteUtil;
import fota.FotaHost;
import race.CompareCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;
import worker.FotaStep;

// Erase Flash [21]
public final class EraseFlashStep extends FotaStep
{
	/**
	 * Number of erase commands queued by prepare; used as the denominator in progress logs and
	 * copied into agentTotal.
	 */
	public int total = 0;

	public EraseFlashStep(FotaHost host)
	{
		super(host);
		this.raceId = 0x0432;
		this.raceType = 93;
		agentTotal = 0;
		this.hasMultipleCommands = true;
		this.stepName = "21_Erase";
	}

	@Override
	public final boolean isCompleted()
	{
		// An empty cmdMap passes this loop, so a step with no erasable regions counts as completed
		// straight away.
		for (CommandPacket cmd0 : (Collection<CommandPacket>) this.cmdMap.values())
		{
			if (cmd0.status != PacketStatus.Success)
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
		logger.d("", "fota_step = TWS Erase Flash");

		Collection<FlashRegion> regionsForBes = partnerRegions.values();
		Collection<FlashRegion> regionsForAb155x = agentRegions.values();
		Iterator<FlashRegion> itrBes = null;
		Iterator<FlashRegion> itrAb155x = null;

		FotaHost host = this.host;

		// Each iterator swaps its map according to host.isAgentRight(), so the Bes side walks
		// partnerRegions only when the agent is the right earbud.
		itrBes = host.isAgentRight() ? regionsForBes.iterator() : regionsForAb155x.iterator();
		itrAb155x = host.isAgentRight() ? regionsForAb155x.iterator() : regionsForBes.iterator();

		// All-zero length sent for a side that has no region left in this pairing.
		byte[] noKey = new byte[] { 0x00, 0x00, 0x00, 0x00 };
		byte[] keyForBes = null;
		byte[] keyForAb155x = null;

		CompareCommand cmd0 = null;

		// Each command pairs the next pending region of both maps; a side without one gets zeros
		while (itrBes.hasNext() || itrAb155x.hasNext())
		{
			byte[] addrForBes = new byte[] { 0x00, 0x00, 0x00, 0x00 };
			byte[] addrForAb155x = new byte[] { 0x00, 0x00, 0x00, 0x00 };
			keyForBes = null;
			keyForAb155x = null;

			// Skips disabled regions and regions flagged skipErase until one is found. If the
			// iterator runs out first, the address stays all zeros and the key stays null.
			while (itrBes.hasNext() && keyForBes == null)
			{
				FlashRegion region = itrBes.next();
				if (region.enabled && !region.skipErase)
				{
					addrForBes = region.address;
					keyForBes = eraseLength;
				}
			}

			while (itrAb155x.hasNext() && keyForAb155x == null)
			{
				FlashRegion region = itrAb155x.next();
				if (region.enabled && !region.skipErase)
				{
					addrForAb155x = region.address;
					keyForAb155x = eraseLength;
				}
			}

			// Both keys can be null only when both iterators are exhausted, so this continue
			// leaves the loop rather than spinning.
			if (keyForBes == null && keyForAb155x == null)
			{
				continue;
			}

			// At most one side can be null here, so only that side gets the zero length.
			if (keyForBes == null)
			{
				keyForBes = noKey;
			}
			else if (keyForAb155x == null)
			{
				keyForAb155x = noKey;
			}

			// Each side gets its own id from host.getCommandId(), so every command uses up two
			// ids.
			cmd0 = new CompareCommand(host.getCommandId(), keyForBes, addrForBes, host.getCommandId(), keyForAb155x, addrForAb155x);
			cmd0.address = addrForBes;
			this.cmdQueue.offer(cmd0);
			// The key joins the hex of both addresses, Bes side first; onResponse must rebuild it
			// in exactly this order to find the command.
			this.cmdMap.put(ByteUtil.toHexString("", addrForBes) + ByteUtil.toHexString("", addrForAb155x), cmd0);
		}

		this.total = this.cmdQueue.size();
		this.completedCount = 0;
		agentTotal = this.total;
	}

	@Override
	public final String describeResponse(int commandId, int raceType, byte[] response)
	{
		String msg;
		try
		{
			// Reads the status at byte 6 and a 4-byte flash address at bytes 12 to 15. A response
			// too short for these reads throws, which is caught and yields an empty string.
			byte status = response[6];
			byte recipient = response[7];
			Arrays.copyOfRange(response, 8, 12);
			byte[] flashAddress = Arrays.copyOfRange(response, 12, 16);

			msg = "rsp = " + this.stepName +
				", race_id = 0x" + String.format("%04X", commandId & 0xFFFF) +
				", flash_address = " + ByteUtil.toHexString("", flashAddress) +
				", status = 0x" + ByteUtil.byteToHex(status)
				;
		}
		catch (Exception e)
		{
			logger.e(e);
			msg = "";
		}

		return msg;
	}

	@Override
	public final boolean onResponse(byte[] response, byte status, int type)
	{
		// Only race type 93 responses belong to this step; anything else is rejected.
		if (type != 93)
		{
			logger.d(this.stepName, "state = raceType: " + type);
			return false;
		}

		if (status != 0)
		{
			return false;
		}

		byte[] addrForBes = new byte[4];
		// The Bes address is read from bytes 12 to 15 and the Ab155x address from bytes 21 to 24.
		// They are joined in the same order prepare used for the key.
		System.arraycopy(response, 8 + 4, addrForBes, 0, 4);
		byte[] addrForAb155x = new byte[4];
		System.arraycopy(response, 8 + 13, addrForAb155x, 0, 4);

		String addrForBesStr = ByteUtil.toHexString("", addrForBes);
		String addrForAb155xStr = ByteUtil.toHexString("", addrForAb155x);
		String key = addrForBesStr + addrForAb155xStr;

		CommandPacket cmd0 = (CommandPacket) this.cmdMap.get(key);
		// A key with no matching command still returns true. A repeated response for a command
		// that already succeeded returns false and is not counted twice.
		if (cmd0 != null)
		{
			if (cmd0.status == PacketStatus.Success)
			{
				return false;
			}
			cmd0.status = PacketStatus.Success;
			this.completedCount++;
			String msg = String.format(Locale.US, "EraseFlash: %d / %d", this.completedCount, this.total); logger.d(this.stepName, "state = " + msg);
		}

		return true;
	}
}
