package app.mmi.command;

import lorvevel.listeners.AncLogHelper;

import app.mmi3.MmiManager;
import bytes.ByteUtil;
import device.DeviceRole2;
import gesture.GestureEntry;
import keyaction.KeyActionStore;
import packet2.CommandPacket;
import packet2.PacketStatus;
import registry.KeyActionRegistry;

import java.util.ArrayList;

public final class KeyActionCommand extends BaseStage {
    public KeyActionCommand(MmiManager manager) {
        super(manager);
        this.stageName = "MmiStageGetKeyActionFromRam";
        this.commandId = 0xa0b;
        this.moduleId = 0x5d;
    }

    @Override
    public void buildRequest() {
        CommandPacket packet = new CommandPacket((byte) 0x5a, 0xa0b, null);
        requestQueue.offer(packet);
        pendingPackets.put(stageName, packet);
    }

    @Override
    public void onResponse(int cmdId, byte[] response, byte status, int moduleId) {
        AncLogHelper.logPacket(new StringBuilder("MmiStageGetKeyActionFromRam "), relay ? "Relay" : "", " resp packet: ", "", response, logger, stageName);
        if (cmdId != 2571) {
            return;
        }

        if (response.length <= 6) {
            logger.d(stageName, "It doesn't exist key action setting.");
            KeyActionStore.relay = this.relay;
            KeyActionStore.partner = partnerFlag;

            ArrayList<GestureEntry> gestures = KeyActionStore.loadDefaults();
            for (GestureEntry gesture : gestures) {
                KeyActionRegistry.currentGestures.add(gesture);
            }
            this.listenerManager.notifyListUpdate((this.relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), gestures);
        } else {

            byte[] temp = new byte[response.length - 6];
            System.arraycopy(response, 6, temp, 0, response.length - 6);
            KeyActionStore.relay = this.relay;
            KeyActionStore.partner = partnerFlag;

            ArrayList<GestureEntry> gestures = KeyActionStore.parse(temp);
            for (GestureEntry gesture : gestures) {
                KeyActionRegistry.currentGestures.add(gesture);
            }
            this.listenerManager.notifyListUpdate((this.relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId(), gestures);
        }
        ((CommandPacket) pendingPackets.get(stageName)).status = PacketStatus.Success;
        done = true;
        result = 0;
    }
}
