/*
 * Sends a single version query for one role and checks the reply's length byte against the
 * response size. It then copies out the payload and passes it to host.writeData or
 * host.sendPacket, depending on the target byte.
 */
package app.fota.tws;

import bytes.ByteUtil;
import fota.FotaHost;
import packet2.CommandPacket;
import packet2.PacketStatus;
import racecmd.EraseStatusCommand;
import worker.FotaStep;

// Get Version [00]
public final class GetVersionStep extends FotaStep
{
	public byte role = 0;

	public GetVersionStep(FotaHost host, byte role)
	{
		super(host);
		this.role = role;
		this.raceType = 93;
		this.stepName = "00_GetVersion";
	}

	@Override
	public final void prepare()
	{
		String msg = "fota_step = Get Version; role: " + ByteUtil.byteToHex(role); logger.d("", msg);

		byte[] operands = new byte[] { role };

		CommandPacket command = new EraseStatusCommand(0x0003, operands);
		this.raceId = command.id;
		this.cmdQueue.offer(command);
		this.cmdMap.put(this.stepName, command);
	}

	@Override
	public final boolean onResponse(byte[] response, byte status, int type)
	{
		if (type != 93)
		{
			logger.d(this.stepName, "state = raceType: " + type);
			return false;
		}

		if (status != 0)
		{
			return false;
		}

		CommandPacket command = (CommandPacket) this.cmdMap.get(this.stepName);
		if (command.status == PacketStatus.Success)
		{
			return false;
		}
		// The command is marked successful before the length checks, so a short or inconsistent
		// reply still counts as the step's one answer, and any later reply is treated as a
		// duplicate.
		command.status = PacketStatus.Success;

		if (response.length < 9)
		{
			return false;
		}

		byte target = response[7];
		byte length = response[8];

		// The length is a signed byte, so values of 128 or more read as negative and are rejected.
		// For example, a 12-byte response accepts lengths from 1 to 3.
		if (length <= 0 || length > response.length - 9)
		{
			return false;
		}

		byte[] payload = new byte[length];
		System.arraycopy(response, 9, payload, 0, length);

		// Target 0 and 1 hand the version payload to different host handlers
		FotaHost host = this.host;
		// A target other than 0 or 1 drops the payload but still returns true.
		if (target == 0)
		{
			host.writeData(payload);
		}
		else if (target == 1)
		{
			host.sendPacket(payload);
		}

		return true;
	}
}
