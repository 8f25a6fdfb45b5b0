/*
 * Asks the device for the battery state of one role with a single command. The reply decides
 * whether flashing may go ahead: the level is compared against host.getAttempts(), the result is
 * pushed to the host, and a low level marks the step failed with BATTERY_LEVEL_LOW.
 */
package app.fota.tws;

import java.util.Locale;

import bytes.ByteUtil;
import fota.FotaResult;
import fota.FotaHost;
import race.CompareCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;
import worker.FotaStep;

// Get Battery [06]
public final class GetBatteryStep extends FotaStep
{
	public byte role = 0;

	public GetBatteryStep(FotaHost host, byte role)
	{
		super(host);
		this.role = role;
		this.raceType = 93;
		this.extraRaceType = 91;
		this.stepName = "00_TwsGetBattery";
	}

	@Override
	public final void prepare()
	{
		String msg = "fota_step = Get Battery; role: " + ByteUtil.byteToHex(role); logger.d("", msg);

		byte[] operands = new byte[] { role };

		CommandPacket command = new CompareCommand(6, operands);
		this.raceId = command.id;
		this.cmdQueue.offer(command);
		this.cmdMap.put(this.stepName, command);
	}

	@Override
	public final boolean onResponse(byte[] response, byte status, int type)
	{
		CommandPacket command = (CommandPacket) this.cmdMap.get(this.stepName);
		// Status 2 is tolerated. It marks the command done and allows flashing without reading any
		// battery level.
		if (status == 2)
		{
			command.status = PacketStatus.Success;
			this.errorTolerated = true;
			this.host.setFlashAllowed(true);
			return true;
		}

		if (status != 0)
		{
			return false;
		}

		if (command.status == PacketStatus.Success)
		{
			return false;
		}

		// A reply whose byte 1 is 91, the extra race type set in the constructor, is not taken as
		// the battery answer.
		if (response[1] == 91)
		{
			return false;
		}

		command.status = PacketStatus.Success;
		byte agentOrClient = response[7];
		byte batteryStatus = response[8];
		// The level is read unsigned, so it ranges from 0 to 255. For example, with a threshold of
		// 40 a level of 30 blocks flashing, while 40 or more allows it.
		int batteryLevel = batteryStatus & 0xFF;

		if (batteryLevel < this.host.getAttempts())
		{
			this.host.setFlashAllowed(false);
			this.errorOccurred = true;
			this.errorResult = FotaResult.BATTERY_LEVEL_LOW;
		}
		else
		{
			this.host.setFlashAllowed(true);
		}

		String msg = String.format(Locale.US, "state = agentOrClient: %d; batteryStatus: %d", agentOrClient, batteryStatus); logger.d(this.stepName, msg);

		this.host.notifyBatteryStatus(agentOrClient, batteryLevel);

		return true;
	}
}
