package app.mmi.stage;

import java.util.ArrayList;
import java.util.Iterator;

import app.fota.ListenerDispatcher;
import bytes.ByteUtil;
import device.DeviceRole2;
import gesture.GestureEntry;
import registry.KeyActionRegistry;
import keyaction.KeyActionStore;
import lorvevel.listeners.AncLogHelper;
import mmi.manager.MmiListener;
import mmi.manager.MmiManager;
import packet2.CommandPacket;
import packet2.PacketStatus;

/**
 * Four stages selected by stageType: 1 key map (0xA00), 2 ResumeDsp (0xE02), 3 SuspendDsp (0xE01),
 * 0 audio feature capability (0xE30).
 */
public final class MmiStageMisc extends BaseMmiStage {

    public final int stageType;

    public MmiStageMisc(final MmiManager mgr, final int type) {
        super(mgr);
        stageType = type;
        if(type != 1 ) {
            if(type != 2 ) {
                if(type != 3) {
                    expectedRespId = 0xE30;
                    stageName = "MmiStageGetAudioFeatureCapability";
                }
                else {
                    expectedRespId = 0xE01;
                    stageName = "MmiStageSuspendDsp";
                }
            }
            else {
                expectedRespId = 0xE02;
                stageName = "MmiStageResumeDsp";
            }
        } else {
            stageName = "MmiStageGetKeyMap";
            expectedRespId = 0xA00;
            expectedRespType = (byte)91;
        }
    }

    @Override
    public final void enqueueCommands() {
        int id = stageType;
        short logMode = 100;
        // Key-map request payload is actionTimeout followed by logMode, each two bytes in
        // ByteUtil.shortToBytes order.
        short actionTimeout = -3370;
        switch(id) {
            case 0:
                // Six-byte request with only the first two bytes set; the remaining bytes stay
                // zero.
                byte[] byte5 = new byte[6];
                byte5[0] = (byte)0;
                byte5[1] = (byte)1;
                CommandPacket data5 = new CommandPacket((byte) 90, expectedRespId, byte5);
                cmdQueue.offer(data5);
                cmdMap.put(stageName, data5);
                break;
            case 1:
                byte[] total = new byte[4];
                byte[] data = ByteUtil.shortToBytes(actionTimeout);
                byte[] data1 = ByteUtil.shortToBytes(logMode);
                total[0] = data[0];
                total[1] = data[1];
                total[2] = data1[0];
                total[3] = data1[1];
                CommandPacket commandPacket = new CommandPacket((byte) 90, 0xA00, total);
                cmdQueue.offer(commandPacket);
                cmdMap.put(stageName, commandPacket);
                break;
            case 2:
                // Request with no payload, identified only by its id.
                CommandPacket putObtainPacket = new CommandPacket((byte) 90, expectedRespId, null);
                cmdQueue.offer(putObtainPacket);
                cmdMap.put(stageName, putObtainPacket);
                break;
            default:
                CommandPacket gestureQueryPacket = new CommandPacket((byte) 90, expectedRespId, null);
                cmdQueue.offer(gestureQueryPacket);
                cmdMap.put(stageName, gestureQueryPacket);
        }
    }

    @Override
    public final void onResponse(int respId, byte[] payload, byte status, int respType) {
        int id = stageType;
        String tag = stageName;
        CommandPacket packet;
        switch(id) {
            case 0:
                AncLogHelper.logHexBytes("", payload, new StringBuilder("resp packet: "), logger, tag);
                packet = (CommandPacket)cmdMap.get(stageName);
                // Needs at least 14 bytes. Everything after the 8-byte header goes to each
                // non-null listener; for example, a 14-byte reply hands listeners 6 bytes.
                if (respId == expectedRespId && payload.length >= 14) {
                    packet.status = PacketStatus.Success;
                    respSuccess = true;
                    statusCode = 0;
                    byte[] data = new byte[payload.length - 8];
                    System.arraycopy(payload, 8, data, 0, payload.length - 8);
                    Iterator iterator = listeners.listeners.values().iterator();

                    while(true) {
                        if (!iterator.hasNext()) {
                            break;
                        }

                        MmiListener listener = (MmiListener)iterator.next();
                        if (listener != null) {
                            listener.onDataReceived(data);
                        }
                    }
                } else {
                    respSuccess = false;
                    statusCode = -1;
                    packet.status = PacketStatus.NotSend;
                }
                break;
            case 1:
                final String relayS = (relay) ? "Relay": "";
                AncLogHelper.logPacket(new StringBuilder("MmiStageGetKeyMap "), relayS, " resp packet: ", "", payload, logger, tag);
                if (respId == 2560 && payload.length >= 8) {
                    // The key-map length is little-endian in bytes 6-7, with payload[7] as the
                    // high byte.
                    short config_len = ByteUtil.bytesToShort(payload[7], payload[6]);
                    AncLogHelper.logValue("MmiStageGetKeyMap resp length: ", config_len, logger, stageName);
                    ArrayList keyActions;
                    // A length of 0 means no key actions are stored. The full list from
                    // getAllKeyActions is added and reported instead.
                    if (config_len == 0) {
                    logger.d(stageName, "It doesn't exist key action setting.");
                    KeyActionStore.relay = relay;
                    KeyActionStore.partner = extendedMode;
                    keyActions = KeyActionStore.loadDefaults();
                    Iterator actionIterator = keyActions.iterator();

                    while(actionIterator.hasNext()) {
                        GestureEntry entry = (GestureEntry)actionIterator.next();
                        // Entries are appended to the shared KeyActionRegistry.currentGestures, which this
                        // stage never clears.
                        KeyActionRegistry.currentGestures.add(entry);
                    }

                    ListenerDispatcher dispatcher = listeners;
                    // Relay replies are reported for the partner and direct replies for the agent.
                    dispatcher.notifyList((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), keyActions);
                } else {
                    byte[] keyMapData = new byte[payload.length - 8];
                    System.arraycopy(payload, 8, keyMapData, 0, payload.length - 8 );
                    KeyActionStore.relay = relay;
                    KeyActionStore.partner = extendedMode;
                    keyActions = KeyActionStore.parse(keyMapData);
                    Iterator actionIterator = keyActions.iterator();

                    while(actionIterator.hasNext()) {
                        GestureEntry entry = (GestureEntry)actionIterator.next();
                        KeyActionRegistry.currentGestures.add(entry);
                    }

                    ListenerDispatcher dispatcher = listeners;
                    dispatcher.notifyList((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), keyActions);
                }

                // Success is set whatever the key-map length. A respId other than 2560, or a
                // payload under 8 bytes, leaves the packet status untouched.
                packet = (CommandPacket)cmdMap.get(stageName);
                packet.status = PacketStatus.Success;
                respSuccess = true;
                statusCode = 0;
                }
                break;
            case 2:
                byte lengthHigh = payload[3];
                byte lengthLow = payload[2];
                // Length is little-endian in bytes 2-3 and is only logged.
                short respLength = ByteUtil.bytesToShort(lengthHigh, lengthLow);

                AncLogHelper.logValue("resp length: ", respLength, logger, stageName);
                packet = (CommandPacket)cmdMap.get(stageName);
                respSuccess = true;
                statusCode = 0;
                packet.status = PacketStatus.Success;
                ListenerDispatcher pairDispatcher = listeners;

                // Success is marked whatever the status value; the raw status is handed to the
                // listener.
                pairDispatcher.notifyPairState((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), status);
                break;
            default:
                byte suspendLengthHigh = payload[3];
                byte suspendLengthLow = payload[2];
                short suspendLength = ByteUtil.bytesToShort(suspendLengthHigh, suspendLengthLow);

                AncLogHelper.logValue("resp length: ", suspendLength, logger, stageName);
                CommandPacket suspendPacket = (CommandPacket)cmdMap.get(stageName);
                respSuccess = true;
                statusCode = 0;
                suspendPacket.status = PacketStatus.Success;
                ListenerDispatcher linkDispatcher = listeners;

                linkDispatcher.notifyLinkState((relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), status);
        }
    }
}
