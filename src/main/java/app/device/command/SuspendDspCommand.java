/*
 * Queues one of three requests, chosen by variant: a relayed query whose reply is parsed for
 * channel info (1), a relayed ModePacket(0) request (2), or the same ModePacket(0) sent directly
 * (any other value). sendRequest builds the packet, and enqueue queues it and records it under
 * name. Only variant 1 handles its reply here; the others defer to BaseCommand.
 */
package app.device.command;

import command.base.BaseCommand;
import fota.manager.FotaManager;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;
import packet.DataPacket;
import packet.ModePacket;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class SuspendDspCommand extends BaseCommand {

    public final int variant;

    public SuspendDspCommand(FotaManager fotaManager, int variant) {
        super(fotaManager);
        this.variant = variant;

        switch (variant) {

            // Variant 1 carries request 0x0a00 on module 0x5b inside a relay request with ID
            // 0x0d01 on module 0x5d.
            case 1:
                // 00_GetAudioChannelRelay
                this.name = "00_GetAudioChannelRelay";
                this.requestId = 0x0d01;
                this.requestModule = 0x5d;
                this.relayRequestId = 0x0a00;
                this.relayRequestModule = 0x5b;
                this.isRelay = true;
                break;

            case 2:
                // SuspendDspRelay
                this.name = "SuspendDspRelay";
                this.requestId = 0x0d01;
                this.requestModule = 0x5d;
                this.relayRequestId = 0x0e01;
                this.relayRequestModule = 0x5b;
                this.isRelay = true;
                break;

            default:
                // SuspendDsp
                this.name = "SuspendDsp";
                this.requestId = 0x0e01;
                this.requestModule = 0x5b;
                break;
        }
    }

    @Override
    public final void sendRequest() {
        switch (variant) {

            case 1:
                // 00_GetAudioChannelRelay: payload B5 F2
                enqueue(
                        buildPacket(new byte[]{(byte) 0xB5, (byte) 0xF2})
                );
                break;

            case 2:
                // SuspendDspRelay
                enqueue(new ModePacket(0));
                break;

            default:
                // SuspendDsp
                enqueue(new ModePacket(0));
                break;
        }
    }

    @Override
    public final PacketStatus handleResponse(int packetId, byte[] rawPacket,
                                          byte eventStatus, int status) {

        switch (variant) {
            case 1: {
                // eventStatus is only logged here and never decides the result.
                logger.d(name, AncLogHelper.concat("resp status: ", eventStatus));

                // Needs the entry that enqueue stored under name; if it is missing, get returns
                // null and the status assignment throws NullPointerException.
                CommandPacket current = pendingByName.get(name);

                // A reply of at least 13 bytes is parsed for channel info, passing the negation of
                // isRelay, which the constructor set true for this variant. A shorter reply, say
                // 12 bytes, skips parsing but is still marked Success with state reset to 0.
                // rawPacket must not be null.
                if (rawPacket.length >= 13) {
                    fotaManager.parseChannelInfo(rawPacket, !isRelay);
                    current.status = PacketStatus.Success;
                    state = 0;
                } else {
                    current.status = PacketStatus.Success;
                    state = 0;
                }
                return current.status;
            }

            default:
                return super.handleResponse(packetId, rawPacket, eventStatus, status);
        }
    }

    public final void enqueue(CommandPacket packet) {
        Map<String, CommandPacket> pending = this.pendingByName;
        ConcurrentLinkedQueue<CommandPacket> queue = this.queue;

        switch (variant) {

            case 0: {
                queue.offer(packet);
                pending.put(name, packet);
                break;
            }

            // Variants 1, 2 and any other value besides 0 are wrapped for relay, and the wrapper
            // is what pendingByName holds for handleResponse to update.
            default: {
                DataPacket dataPacket = wrapPacket(packet);
                queue.offer(dataPacket);
                pending.put(name, dataPacket);
                break;
            }
        }
    }
}
