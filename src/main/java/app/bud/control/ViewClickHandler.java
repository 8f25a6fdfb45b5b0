/*
 * Handles clicks on an earphone row, with the index given at construction choosing the action.
 * Index 0 opens DevicePrimaryActivity for a connected device that is not auto-connecting; any
 * other index starts an LE GATT connection. Both paths read or change flags on the owning
 * EarphoneViewHolder.
 */
package app.bud.control;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import bluetooth.BudConnection;

import com.dorrotia.controlapp.App;
import com.dorrotia.controlapp.DevicePrimaryActivity;

public final class ViewClickHandler implements View.OnClickListener {
    public final int index;
    public final EarphoneViewHolder owner;

    public ViewClickHandler(EarphoneViewHolder owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0:
                {
                    // The pending-update flag is cleared on every click, even when the activity
                    // doesn't open, so only that click can pass it on.
                    boolean showUpdate = owner.hasPendingUpdate;
                    owner.hasPendingUpdate = false;
                    if (owner.device.isConnected() && !owner.autoConnecting) {
                        App app =
                                (App)
                                        ((Activity) owner.rootView.getContext())
                                                .getApplication();

                        // The connection is handed over through the App object; the Intent carries
                        // only the name text and the update flag.
                        app.setAeroDevice(owner.device.device);

                        Intent intent =
                                new Intent(view.getContext(), DevicePrimaryActivity.class);
                        intent.putExtra("name", owner.nameTextView.getText());
                        intent.putExtra("showUpdate", showUpdate);
                        view.getContext().startActivity(intent);
                    }
                    return;
                }
            default:
                {
                    // The holder is prepared and marked for auto-connect before the GATT call,
                    // which passes false for its autoConnect argument.
                    owner.prepareConnect();
                    owner.shouldAutoConnect = true;

                    BudConnection connection = owner.device.device;
                    // 2 = BluetoothDevice.TRANSPORT_LE
                    connection.gatt =
                            connection.device.connectGatt(
                                    connection.context, false, connection.callback, 2);
                    // The GATT handle is stored and the state is set to 1 (connecting) straight
                    // away, and the button is hidden so it can't be tapped again while connecting.
                    connection.setConnectionState(1);
                    owner.connectButton.setVisibility(View.INVISIBLE);
                    return;
                }
        }
    }
}
