/*
 * Builds name, pass-through-gain and voice-assistant-index reads and NV reload or reclaim
 * requests, sent straight to the agent or, when relay is set, wrapped by wrapRelay under the outer
 * command 3329. The constructor fixes the name and inner requestId, then the outer and relay ids.
 * buildRequest picks the payload by variant, queues the packet and stores it in commandMap under
 * name. onResponse looks up that same entry, so buildRequest must run before it. onResponse then
 * parses by variant, notifies listenerManager and sets the packet status, finished and resultCode.
 */
package app.mmi2;

import app.mmi.MmiManager;
import bytes.ByteUtil;
import device.DeviceRole2;
import lorvevel.listeners.AncLogHelper;
import packet2.CommandPacket;
import packet2.PacketStatus;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The agent's NV-key reads and NV maintenance for app.mmi.MmiManager, written from the manager's
 * calls and from app.mmi.command.MmiStageNvRequest, the same requests for the AB1562 manager.
 * (mgr, variant): 2 reads the user device name, 3 the pass-through gain, 4 the voice-assistant
 * index, any other the default device name. (mgr, value, variant): 5 reloads NV key value, any
 * other reclaims value bytes of NV space. MmiStageRelayTask sends the same requests to the partner.
 */
public class MmiStageTask extends MmiCommand {
    /**
     * Variant codes; the shown constructors pass only these six, so every switch below sees one of
     * them.
     */
    public static final int DEFAULT_NAME = 1;
    public static final int USER_NAME = 2;
    public static final int PASS_THRU_GAIN = 3;
    public static final int VA_INDEX = 4;
    public static final int RELOAD_NV = 5;
    public static final int RECLAIM_NV = 6;

    /**
     * variant picks the name, requestId, payload and parse path; value is sent only for RELOAD_NV
     * and RECLAIM_NV.
     */
    public final int variant;
    public final short value;
    /**
     * The id of the command itself (inside the relay for the partner).
     */
    public final int requestId;

    /**
     * Variants 2, 3 and 4 are kept and every other value becomes DEFAULT_NAME; for example, 5
     * passed here reads the default device name rather than reloading.
     */
    public MmiStageTask(MmiManager manager, int variant) {
        this(manager, (short) 0, variant == USER_NAME || variant == PASS_THRU_GAIN || variant == VA_INDEX ? variant : DEFAULT_NAME, false);
    }

    /**
     * Only 5 maps to RELOAD_NV; any other number, 2 included, gives RECLAIM_NV.
     */
    public MmiStageTask(MmiManager manager, short value, int variant) {
        this(manager, value, variant == RELOAD_NV ? RELOAD_NV : RECLAIM_NV, false);
    }

    MmiStageTask(MmiManager manager, short value, int variant, boolean relay) {
        super(manager);
        this.variant = variant;
        this.value = value;
        // Three variants share 2560 and are told apart only by the key that buildRequest puts in
        // the payload.
        switch (variant) {
            case USER_NAME:
                name = "GetUserDeviceName";
                requestId = 2560;
                break;
            case PASS_THRU_GAIN:
                name = "MmiStageGetPassThruGain";
                requestId = 2305;
                break;
            case VA_INDEX:
                name = "MmiStageGetVaIndex";
                requestId = 2560;
                break;
            case RELOAD_NV:
                name = "MmiStageReloadNv";
                requestId = 2569;
                break;
            case RECLAIM_NV:
                name = "MmiStageReclaimNv";
                requestId = 2563;
                break;
            default:
                name = "GetDefaultDeviceName";
                requestId = 2560;
        }
        this.relay = relay;
        // Relayed requests go out as 3329, answered with 93, and carry the inner id and 91 in the
        // relay fields; the suffix gives the relay form its own commandMap key and log tag.
        if (relay) {
            name += "Relay";
            commandId = 3329;
            responseId = 93;
            relayCommandId = requestId;
            relayResponseId = 91;
        } else {
            commandId = requestId;
            responseId = 91;
        }
    }

    /**
     * Listeners get the partner role for a relayed task and the agent role otherwise.
     */
    public final byte role() {
        return (relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId();
    }

    /**
     * Builds a 4-byte read payload: the key's two bytes from shortToBytes, then 100 encoded the
     * same way as the requested length.
     */
    static byte[] read(short key) {
        byte[] id = ByteUtil.shortToBytes(key);
        byte[] length = ByteUtil.shortToBytes((short) 100);
        return new byte[]{id[0], id[1], length[0], length[1]};
    }

    @Override
    public final void buildRequest() {
        byte[] payload;
        switch (variant) {
            case USER_NAME:
                payload = read((short) -3581);
                break;
            case PASS_THRU_GAIN:
                payload = ByteUtil.shortToBytes((short) 7);
                break;
            case VA_INDEX:
                payload = read((short) -3350);
                break;
            case RELOAD_NV:
            case RECLAIM_NV:
                payload = ByteUtil.shortToBytes(value);
                break;
            default:
                payload = read((short) -3582);
        }
        CommandPacket packet = new CommandPacket((byte) 90, requestId, payload);
        // The wrapped packet is both queued and stored, so onResponse updates the same object that
        // was sent.
        CommandPacket sent = relay ? wrapRelay(packet) : packet;
        queue.offer(sent);
        commandMap.put(name, sent);
    }

    @Override
    public final void onResponse(int id, byte[] data, byte status, int type) {
        AncLogHelper.logHexBytes("", data, new StringBuilder(name + " resp packet: "), logger, name);
        CommandPacket packet = commandMap.get(name);
        switch (variant) {
            case DEFAULT_NAME:
            case USER_NAME: {
                // A packet shorter than 8 bytes fails without touching the packet status. The
                // status byte is not checked on this path.
                if (data.length < 8) {
                    resultCode = -1;
                    return;
                }
                // The name length sits in bytes 6 and 7 and the text starts at byte 8; for
                // example, length 5 decodes bytes 8 to 12 as UTF-8, and a length of 0 or less
                // gives "".
                short length = ByteUtil.bytesToShort(data[7], data[6]);
                String deviceName = length > 0
                        ? new String(Arrays.copyOfRange(data, 8, 8 + length), StandardCharsets.UTF_8) : "";
                // The flag is true for the default name and false for the user name.
                listenerManager.notifyNamedState(role(), variant == DEFAULT_NAME, deviceName);
                break;
            }
            case PASS_THRU_GAIN: {
                // The gain is read from bytes 9 and 10, so at least 11 bytes and status 0 are
                // required.
                if (status != 0 || data.length < 11) {
                    resultCode = -1;
                    packet.status = PacketStatus.NotSend;
                    return;
                }
                listenerManager.notifyShortTrigger(ByteUtil.bytesToShort(data[10], data[9]));
                break;
            }
            case VA_INDEX: {
                // Only a 1-byte value at byte 8 is reported, with flag true; a short packet or any
                // other length reports false and -1, and both paths still end in success.
                short length = data.length < 8 ? 0 : ByteUtil.bytesToShort(data[7], data[6]);
                if (length == 1 && data.length >= 9) {
                    listenerManager.notifyStateWithFlag(role(), true, data[8]);
                } else {
                    listenerManager.notifyStateWithFlag(role(), false, (byte) -1);
                }
                break;
            }
            // Reload tells the listeners its status first, then falls through so that a nonzero
            // status leaves the packet NotSend, as it does for reclaim.
            case RELOAD_NV:
                listenerManager.notifyActionDone(role(), status);
                // fall through: the status decides the outcome
            default:
                if (status != 0) {
                    packet.status = PacketStatus.NotSend;
                    return;
                }
        }
        // Reached by the four read variants once parsed, and by reload and reclaim only with
        // status 0.
        packet.status = PacketStatus.Success;
        finished = true;
        resultCode = 0;
    }
}
