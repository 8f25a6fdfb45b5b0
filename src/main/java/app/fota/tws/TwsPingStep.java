/*
 * Sends one ping command with the payload [1, role]. The first reply with status 0 marks that
 * command successful and resets the shared counter.
 */
package app.fota.tws;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import fota.FotaHost;
import packet2.CommandPacket;
import packet2.PacketStatus;
import worker.FotaStep;

// FotaStageTwsPing
public final class TwsPingStep extends FotaStep
{
	/**
	 * Static, so a single counter is shared by every TwsPingStep instance; this class only ever
	 * resets it to zero.
	 */
	public static final AtomicInteger counter = new AtomicInteger(0);

	public byte role = 0;

	public TwsPingStep(FotaHost host, byte role)
	{
		super(host);

		this.raceId = 0x1C1B;
		this.role = role;
		this.raceType = 93;
		this.stepName = "FotaStageTwsPing";
	}

	@Override
	public final void prepare()
	{
		CommandPacket command = new CommandPacket((byte) 90, 0x1C1B, null);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(1);
		baos.write(role);
		command.setPayload(baos.toByteArray());

		this.cmdQueue.offer(command);
		this.cmdMap.put(this.stepName, command);
	}

	@Override
	public final boolean onResponse(byte[] response, byte status, int type)
	{
		if (status != 0)
		{
			return false;
		}

		// The reset happens before the duplicate check, so even a repeated reply clears the
		// counter.
		counter.set(0);

		CommandPacket command = (CommandPacket) this.cmdMap.get(this.stepName);
		if (command.status == PacketStatus.Success)
		{
			return false;
		}

		command.status = PacketStatus.Success;
		return true;
	}
}
