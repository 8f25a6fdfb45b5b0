/*
 * Runs one of four read queries selected by variant. buildRequest and onResponse both switch on
 * that same field, so each request is paired with its own response handling. buildRequest stores
 * the sent packet in commandMap, and onResponse fetches it back to set its status. Results go out
 * through listenerManager. The key map branch also appends to the shared KeyActionStore and
 * KeyActionRegistry state and reads partnerMode, which the variant 0 branch writes.
 */
package app.mmi2;

import app.fota.data.FirmwareVersion;
import app.mmi.MmiManager;
import bytes.ByteUtil;
import device.DeviceRole2;
import gesture.GestureEntry;
import keyaction.KeyActionStore;
import packet.DataPacket;
import packet.ModePacket;
import packet2.CommandPacket;
import packet2.PacketStatus;
import registry.KeyActionRegistry;
import lorvevel.listeners.AncLogHelper;

import java.util.ArrayList;
import java.util.List;

public final class QueryCommand extends MmiCommand {

    public final int variant;

    /**
     * Variant 0 checks the agent channel, 1 checks for the partner,
     * 2 gets the game mode, 3 gets the key map through the relay.
     */
    public QueryCommand(MmiManager manager, int variant) {
        super(manager);
        this.variant = variant;

        // Variant 0, and any value outside 1 to 3, falls through to commandId 0xCD4.
        if (variant == 1) {
            commandId = 0xd00;
            responseId = 0x5B;
        } else if (variant == 2) {
            commandId = 0x901;
            responseId = 0x5B;
        } else if (variant == 3) {
            commandId = 0xd01;
            responseId = 0x5D;
            relayCommandId = 0xa00;
            relayResponseId = 0x5B;
            relay = true;
        } else {
            commandId = 0xcd4;
            responseId = 0x5B;
        }
    }

    @Override
    public void buildRequest() {
        switch (variant) {
            case 0: {
                final CommandPacket packet = new CommandPacket((byte) 90, commandId, null);
                queue.offer(packet);
                // This is stored under a fixed key rather than name. onResponse reads the same
                // key, so the two must change together.
                commandMap.put("MmiStageCheckAgentChannel", packet);
                break;
            }
            case 1: {
                // This variant sends a ModePacket rather than a CommandPacket. Its onResponse
                // branch never reads this entry back, so the stage finishes without any packet
                // status being set.
                final ModePacket packet = new ModePacket(1);
                queue.offer(packet);
                commandMap.put(name, packet);
                break;
            }
            case 2: {
                // onResponse expects this 6 to come back in data[6].
                final byte[] payload = ByteUtil.shortToBytes((short) 6);
                final CommandPacket packet = new CommandPacket((byte) 90, commandId, payload);
                queue.offer(packet);
                commandMap.put(name, packet);
                break;
            }
            default: {
                // This local shadows the commandId field. The payload is key 0xF2E7 followed by a
                // requested length of 100, each two bytes. The inner command 2560 (0xA00) is
                // wrapped for the relay, and onResponse matches on 0xA00.
                final byte[] commandId = ByteUtil.shortToBytes((short) 0xf2e7);
                final byte[] length = ByteUtil.shortToBytes((short) 100);
                final byte[] payload = {commandId[0], commandId[1], length[0], length[1]};

                final CommandPacket command = new CommandPacket((byte) 90, 2560, payload);
                final DataPacket packet = wrapRelay(command);
                queue.offer(packet);
                commandMap.put(name, packet);
            }
        }
    }

    @Override
    public void onResponse(int respOpcode, byte[] data, byte status, int respType) {
        switch (variant) {
            case 0:
                // Responses of any other type are ignored and leave the packet commandMap.
                if (respType != 0x5b) break;
                logger.d("MmiStageCheckAgentChannel", AncLogHelper.concat("resp status: ", status));

                CommandPacket pkt = (CommandPacket) commandMap.get("MmiStageCheckAgentChannel");
                if (status == 0) {
                    pkt.status = PacketStatus.Success;
                    // data[7] equal to 1 sets partner mode, and any other value clears it. The
                    // frame therefore needs at least 8 bytes.
                    partnerMode = data[7] == 1;
                    listenerManager.notifyEnabledChanged(partnerMode);
                } else {
                    pkt.status = PacketStatus.NotSend;
                }
                break;
            case 1:
                final List<FirmwareVersion> versions = new ArrayList<>();
                // Version pairs start at index 6, and the bound of data.length - 1 keeps i + 1 in
                // range. For example, a 10-byte frame yields the pairs (6,7) and (8,9), while an
                // 11-byte frame also stops there and skips the odd last byte.
                for (int i = 6; i < data.length - 1; i += 2) {
                    final FirmwareVersion version = new FirmwareVersion();
                    version.majorVersion = data[i];
                    version.minorVersion = data[i + 1];
                    versions.add(version);
                }

                FirmwareVersion firmwareVersion = null;
                for (final FirmwareVersion version : versions) {
                    if (version.majorVersion == 5) {
                        firmwareVersion = version;
                        break;
                    }
                }

                if (firmwareVersion == null) {
                    logger.d(name, "partner not existing");
                }

                // The stage finishes with resultCode 0 whether or not a major version 5 entry was
                // found.
                finished = true;
                resultCode = 0;
                break;
            case 2:
                logger.d(name, "MmiStageGetGameMode resp packet: " + ByteUtil.toHexString("", data));

                // The response is accepted only when the opcode is 0x901, the frame has at least
                // 10 bytes so that data[9] exists, and data[8] is 0. Any other response leaves the
                // packet status unchanged.
                if (respOpcode == commandId && data.length >= 10 && data[8] == 0) {
                    if (data[6] == 6) {
                        // data[9] carries the game mode value that is passed to notifyStatus.
                        final byte result = data[9];
                        pkt = (CommandPacket) commandMap.get(name);
                        if (status == 0) {
                            pkt.status = PacketStatus.Success;
                        } else {
                            pkt.status = PacketStatus.NotSend;
                        }
                        listenerManager.notifyStatus(result);
                    }
                }
                break;
            default:
                AncLogHelper.logPacket(new StringBuilder("MmiStageGetKeyMap "), relay ? "Relay" : "", " resp packet: ", "", data, logger, name);

                // At least 8 bytes are needed so the length held at indexes 6 and 7 can be read.
                if (respOpcode != 0xa00 || data.length < 8) {
                    break;
                }

                final short len = ByteUtil.bytesToShort(data[7], data[6]);
                AncLogHelper.logValue("MmiStageGetKeyMap resp length: ", len, logger, name);
                ArrayList<GestureEntry> actions;
                // A zero length means the device holds no key action setting, so the defaults from
                // loadDefaults are reported instead.
                if (len == 0) {
                    logger.d(name, "It doesn't exist key action setting.");

                    // These static fields are overwritten on every key map response, just before
                    // loading, so the last query decides their values.
                    KeyActionStore.relay = relay;
                    KeyActionStore.partner = partnerMode;
                    actions = KeyActionStore.loadDefaults();
                    for (GestureEntry entry : actions) {
                        // Entries are appended to the shared currentGestures list rather than
                        // replacing its contents, so repeated queries add more entries.
                        KeyActionRegistry.currentGestures.add(entry);
                    }
                    // A relay query reports under the PARTNER id, and otherwise under AGENT.
                    final byte deviceId = (relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId();
                    listenerManager.notifyListUpdate(deviceId, actions);
                } else {
                    // Entries follow the two-byte length at index 6, so they start at index 8. For
                    // example, a 20-byte frame gives a 12-byte payload.
                    final byte[] payload = new byte[data.length - 6 - 2];
                    System.arraycopy(data, 6 + 2, payload, 0, data.length - 6 - 2);

                    KeyActionStore.relay = relay;
                    KeyActionStore.partner = partnerMode;
                    actions = KeyActionStore.parse(payload);
                    for (GestureEntry entry : actions) {
                        KeyActionRegistry.currentGestures.add(entry);
                    }
                    final byte deviceId = (relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId();
                    listenerManager.notifyListUpdate(deviceId, actions);
                }

                // Both the default and the parsed path end here, marking the packet Success and
                // finishing with resultCode 0.
                pkt = (CommandPacket) commandMap.get(name);
                pkt.status = PacketStatus.Success;

                finished = true;
                resultCode = 0;
        }
    }
}
