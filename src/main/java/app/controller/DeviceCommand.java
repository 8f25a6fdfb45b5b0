package app.controller;

import bluetooth.BudConnection;
import com.dorrotia.controlapp.DeviceSecondaryActivity;
import com.dorrotia.controlapp.ui.ButtonConfigsEarGroup;

public final class DeviceCommand implements ButtonConfigsEarGroup.OnChangeListener {
    public final int param;
    public final Object object;
    public final int kind;

    /**
     * onChanged needs a DeviceSecondaryActivity as object. (The GAIA upgrade events that the first
     * commit merged into this class, reached only by the library's upload manager, are not kept.)
     */
    public DeviceCommand(final int param, final int kind, final Object object) {
        this.kind = kind;
        this.object = object;
        this.param = param;
    }

    // CHECKSTYLE:OFF
    @Override
    public void onChanged(final byte offset, final byte offset2) {
        final BudConnection controller = ((DeviceSecondaryActivity) object).controller;
        controller.setButton(offset, offset2, param);
        // Three header bytes followed by the 90-byte button table.
        final byte[] packet = new byte[93];
        packet[0] = -128;
        packet[1] = 71;
        packet[2] = 90;
        // Copied after setButton, so the packet carries the table as setButton left it.
        // buttonBytes must hold at least 90 bytes, or arraycopy throws.
        System.arraycopy(controller.buttonBytes, 0, packet, 3, 90);
        controller.enqueueWrite(packet);
    }
    // CHECKSTYLE:ON
}
