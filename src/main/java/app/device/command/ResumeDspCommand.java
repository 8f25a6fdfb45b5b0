/*
 * Queues an empty DataPacket as the request for ID 0x0e02 on module 0x5b, either directly or
 * carried inside a relay request. The constructor picks name and IDs from variant. sendRequest
 * builds the packet, keeps it in pendingCommand and passes it to enqueue, which queues it and
 * records it under name.
 */
package app.device.command;

import command.base.BaseCommand;
import fota.manager.FotaManager;
import packet2.CommandPacket;
import packet.DataPacket;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ResumeDspCommand extends BaseCommand {

    public final int variant;

    /**
     * Holds the packet built by the latest sendRequest; each call replaces it with a new empty
     * DataPacket.
     */
    public DataPacket pendingCommand;

    public ResumeDspCommand(FotaManager fotaManager, int variant) {
        super(fotaManager);
        this.variant = variant;

        // In the relay form the outer request uses ID 0x0d01 on module 0x5d, and 0x0e02 on module
        // 0x5b travels as the relay request.
        if (variant == 1) {
            this.name = "ResumeDspRelay";
            this.requestId = 0x0d01;
            this.requestModule = 0x5d;
            this.relayRequestId = 0x0e02;
            this.relayRequestModule = 0x5b;
            this.isRelay = true;
        } else {
            this.name = "ResumeDsp";
            this.requestId = 0x0e02;
            this.requestModule = 0x5b;
        }
    }

    @Override
    public final void sendRequest() {
        switch (variant) {

            case 0:
                // ResumeDsp
                pendingCommand = new DataPacket();
                enqueue(pendingCommand);
                break;

                default:
                    pendingCommand = new DataPacket();
                    enqueue(pendingCommand);
                    break;
        }
    }

    public final void enqueue(CommandPacket packet) {
        Map<String, CommandPacket> pending = this.pendingByName;
        ConcurrentLinkedQueue<CommandPacket> queue = this.queue;

        switch (variant) {

            // Any variant other than 0 is wrapped first. pendingCommand still points at the
            // unwrapped packet, while the queue and pendingByName hold the wrapper.
            default: {
                // relay
                DataPacket dataPacket = wrapPacket(packet);
                queue.offer(dataPacket);
                pending.put(name, dataPacket);
                break;
            }
            case 0:
                queue.offer(packet);
                pending.put(name, packet);
                break;
        }
    }
}
