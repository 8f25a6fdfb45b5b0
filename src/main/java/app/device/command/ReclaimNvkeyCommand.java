/*
 * Asks the device to reclaim the NV key given by nvkeyId, sent either directly or wrapped for
 * relaying. The constructor sets name and request IDs from variant. sendRequest places the key in
 * a packet and passes it to enqueue, which queues it and records it under name. handleResponse
 * later finds that entry by name to set its status.
 */
package app.device.command;

import com.lorvevel.liblogger.LorvevelLogger;

import command.base.BaseCommand;
import bytes.ByteUtil;
import fota.manager.FotaManager;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;
import packet.DataPacket;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ReclaimNvkeyCommand extends BaseCommand {

    /**
     * Fixed at construction and read again by every method to choose the direct (0) or relayed
     * path.
     */
    public final int variant;
    public final short nvkeyId;

    public ReclaimNvkeyCommand(FotaManager fotaManager, short nvkeyId, int variant) {
        super(fotaManager);
        this.variant = variant;

        if (variant == 1) {
            this.name = "ReclaimNvkeyRelay";
            this.requestId = 0x0d01;
            this.requestModule = 0x5d;
            this.relayRequestId = 0x0a03;
            this.relayRequestModule = 0x5b;
            this.isRelay = true;
            this.nvkeyId = nvkeyId;

        } else {
            this.name = "ReclaimNvkey";
            this.requestId = 0x0a03;
            this.requestModule = 0x5b;
            this.nvkeyId = nvkeyId;
        }
    }

    @Override
    public final void sendRequest() {
        switch (variant) {

            case 0: {
                // ReclaimNvkey
                CommandPacket packet = new CommandPacket((byte) 90, 0x0a03, null);
                // The payload is only the key ID, converted by ByteUtil.shortToBytes.
                packet.setPayload(ByteUtil.shortToBytes(nvkeyId));
                enqueue(packet);
                break;
            }

            default: {
                // ReclaimNvkeyRelay
                CommandPacket packet = new CommandPacket((byte) 90, 0x0a03, null);
                packet.setPayload(ByteUtil.shortToBytes(nvkeyId));
                enqueue(packet);
                break;
            }
        }
    }

    public final void enqueue(CommandPacket packet) {
        Map<String, CommandPacket> pending = this.pendingByName;
        ConcurrentLinkedQueue<CommandPacket> queue = this.queue;

        switch (variant) {

            // Every variant other than 0 is wrapped before queuing. The wrapper, not the original
            // packet, is stored as pending, so handleResponse sets the status on the wrapper.
            default: {
                // relay
                DataPacket dataPacket = wrapPacket(packet);
                queue.offer(dataPacket);
                // Keyed by name, so enqueuing again on the same command replaces the earlier
                // pending entry.
                pending.put(name, dataPacket);
                break;
            }

            case 0:
                queue.offer(packet);
                pending.put(name, packet);
                break;
        }
    }

    @Override
    public final PacketStatus handleResponse(int packetId, byte[] rawPacket, byte eventStatus, int status) {
        Map<String, CommandPacket> pending = pendingByName;
        LorvevelLogger logger = this.logger;

        switch (variant) {

            case 0: {
                // ReclaimNvkey
                AncLogHelper.logValue("resp status: ", eventStatus, logger, name);

                // Needs enqueue to have stored a packet under name first; otherwise get returns
                // null and the status assignment below throws NullPointerException.
                CommandPacket current = pending.get(name);

                // Only zero means failure: 0 gives Error and leaves state unchanged, while any
                // other byte, even a negative one like (byte) 0x80, gives Success and resets state
                // to 0.
                if (eventStatus == 0) {
                    current.status = PacketStatus.Error;
                } else {
                    current.status = PacketStatus.Success;
                    state = 0;
                }
                return current.status;
            }

            default: {
                // ReclaimNvkeyRelay
                AncLogHelper.logValue("resp status: ", eventStatus, logger, name);

                CommandPacket current = pending.get(name);

                if (eventStatus == 0) {
                    current.status = PacketStatus.Error;
                } else {
                    current.status = PacketStatus.Success;
                    state = 0;
                }
                return current.status;
            }
        }
    }
}
