/*
 * Click handler for DeviceSecondaryActivity, chosen by kind. Kind 0 sends the sidetone switch
 * state to the buds and records it per device address in DeviceStore. Every other kind marks the
 * activity as saving and writes a fixed series of commands and button settings to the
 * BudConnection. It then dispatches a LayoutOffsetGetter to the connection's listeners and clears
 * the saving flag after a delay.
 */
package app.listeners2;

import android.view.View;

import com.dorrotia.controlapp.DeviceSecondaryActivity;

import app.callback.LayoutOffsetGetter;
import app.devices.DeviceStore;
import app.file.AppUtils;
import app.model2.DeviceSettings;
import bluetooth.BudConnection;

import java.util.Hashtable;

public final class DeviceSecondaryClickListener implements View.OnClickListener {
    private final int kind;
    private final DeviceSecondaryActivity activity;

    public DeviceSecondaryClickListener(DeviceSecondaryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                DeviceSecondaryActivity activity = this.activity;
                // Clicks that arrive while updatingSidetone is set are ignored, so nothing is sent
                // or stored.
                if (!activity.updatingSidetone) {
                    activity.controller.setSidetoneOnOff(activity.sidetoneSwitch.isChecked());
                    DeviceStore deviceStore = new DeviceStore(activity);
                    String addressString = activity.controller.getAddressString();
                    boolean isChecked = activity.sidetoneSwitch.isChecked();
                    // The whole device table is loaded, the entry for this address is created if
                    // absent, and the table is saved back, so other devices' entries are kept.
                    Hashtable loadDevices = deviceStore.loadDevices();
                    DeviceSettings.getOrCreate(addressString, loadDevices).setSidetoneOn(isChecked);
                    deviceStore.saveDevices(loadDevices);
                    return;
                }
                return;
            }
            default: {
                DeviceSecondaryActivity activity2 = this.activity;
                // saving is set before any writes and stays set until the delayed task below
                // clears it.
                activity2.saving = true;
                activity2.updateEarGroups();
                BudConnection budConnection = activity2.controller;
                // Two raw commands are queued before the state reset and the button settings.
                budConnection.enqueueWrite(AppUtils.intsToBytes(128, 192, 0));
                budConnection.enqueueWrite(AppUtils.intsToBytes(128, 70, 1, 3));
                budConnection.resetState(false);
                // Three setButton calls with last argument 0, then three with last argument 1,
                // each group using first arguments 2, 3 and 4.
                budConnection.setButton((byte) 2, (byte) 0, 0);
                budConnection.setButton((byte) 3, (byte) 12, 0);
                budConnection.setButton((byte) 4, (byte) 2, 0);
                budConnection.setButton((byte) 2, (byte) 0, 1);
                budConnection.setButton((byte) 3, (byte) 7, 1);
                budConnection.setButton((byte) 4, (byte) 5, 1);
                LayoutOffsetGetter layoutOffsetGetter = new LayoutOffsetGetter(8);
                budConnection.listeners.dispatch(layoutOffsetGetter);
                // The follow-up runs 500 ms later on the activity's handler: saving ends and the
                // values are asked for or shown again.
                activity2.handler.postDelayed(() -> {
                    activity2.saving = false;
                    activity2.refreshState();
                }, 500L);
                return;
            }
        }
    }
}
