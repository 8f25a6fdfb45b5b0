/*
 * Shows and edits two settings of a connected earphone pair over a BudConnection: the sidetone
 * switch and the per-ear gesture groups. onCreate builds the views disabled. Once onDisconnected
 * takes the service's gattSession, it registers as listener, enables reset and calls refreshState,
 * which either queues a device request for each unknown value or fills the view from the cached
 * one. Device replies come back through onPropertyChanged, which redraws the view and, for
 * sidetone, saves the value per device address. On destroy the current gesture config is posted to
 * the server in a background task.
 */
package com.dorrotia.controlapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import app.controller.DeviceCommand;
import app.devices.DeviceStore;
import app.listeners2.DeviceSecondaryClickListener;
import app.model.DeviceDataResponse;
import app.model.SlideTapSettingsRequest;
import app.model2.DeviceSettings;
import app.model2.GestureSettings;
import app.model2.UserProfile;
import app.file.AppUtils;
import app.file.ContextAsyncTask;

import bluetooth.BudConnection;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrotia.controlapp.aero.BaseActivity;
import com.dorrotia.controlapp.api.ApiClient;
import com.dorrotia.controlapp.ui.ButtonConfigsEarGroup;
import com.dorrotia.controlapp.ui.SidetoneSwitch;

import java.util.Hashtable;

public class DeviceSecondaryActivity extends BaseActivity implements BudConnection.BudListener {

    /**
     * Set only in onDisconnected, from the service's gattSession, and null until then;
     * refreshState, updateSidetone and updateEarGroups read it without a null check, so they must
     * not run before it is set.
     */
    public BudConnection controller;

    /**
     * True only while updateSidetone calls setChecked, marking that change of the switch as coming
     * from the device's value.
     */
    public boolean updatingSidetone;

    public SidetoneSwitch sidetoneSwitch;
    public View resetSettingsButton;
    /**
     * Index 0 is the left ear and 1 the right; updateEarGroups maps them to config.left and
     * config.right in that order.
     */
    public ButtonConfigsEarGroup[] earGroups;
    public final Handler handler = new Handler();

    /**
     * While true, updateEarGroups leaves both ear groups disabled.
     */
    public boolean saving;

    /**
     * Sends the first SlideTapSettingsRequest of params with the app_earphone_setting_V1_3 call;
     * the reply is not passed on, and the task returns null in every case, also when the context
     * is gone.
     */
    public static final class UploadSettingsTask extends ContextAsyncTask {

        public UploadSettingsTask(Context context) {
            super(context, null);
        }

        @Override
        public final Object doInBackground(Object[] params) {
            SlideTapSettingsRequest[] requests = (SlideTapSettingsRequest[]) params;
            Context context = getContext2();
            if (context == null) {
                return null;
            }
            SlideTapSettingsRequest r = requests[0];
            ApiClient apiClient = new ApiClient(new DeviceStore(context));
            DeviceDataResponse response = apiClient.requestWithAuth(DeviceDataResponse.class, "app_earphone_setting_V1_3", r, true);
            return null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_secondary);

        sidetoneSwitch = (SidetoneSwitch) findViewById(R.id.sidetoneSwitch);
        sidetoneSwitch.setOnClickListener(new DeviceSecondaryClickListener(this, 0));

        earGroups = new ButtonConfigsEarGroup[2];
        earGroups[0] = (ButtonConfigsEarGroup) findViewById(R.id.buttonConfigsLeftEarGroup);
        earGroups[1] = (ButtonConfigsEarGroup) findViewById(R.id.buttonConfigsRightEarGroup);

        // Each group gets its index through setEar, and its DeviceCommand gets the same index, so
        // a change from group i is tied to ear i.
        for (int i = 0; i < earGroups.length; i++) {
            earGroups[i].setEar(i);
            earGroups[i].setOnChangeListener(new DeviceCommand(i, 2, this));
        }

        resetSettingsButton = findViewById(R.id.resetSettingsButton);
        resetSettingsButton.setOnClickListener(new DeviceSecondaryClickListener(this, 1));
        // Every control starts disabled; reset is enabled in onDisconnected, the others only when
        // updateSidetone or updateEarGroups have device values to show.
        resetSettingsButton.setEnabled(false);

        sidetoneSwitch.setEnabled(false);

        for (int i = 0; i < earGroups.length; i++) {
            earGroups[i].setEnabled(false);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (controller != null) {
            // Unregistering first keeps callbacks from reaching the destroyed activity.
            controller.listeners.remove(this);

            UserProfile currentUser = null;
            try {
                String json = getSharedPreferences("data", 0).getString("user", null);
                // Gson returns null for a null string, so a missing stored profile also ends as
                // null here.
                currentUser = new Gson().fromJson(json, UserProfile.class);
            } catch (JsonSyntaxException e) {
                // an unreadable stored profile counts as no user
            }
            // Without a signed-in e-mail the device id identifies the uploader
            String userId = currentUser != null && currentUser.getEmail() != null ? currentUser.getEmail() : controller.getAddress();
            String countryCode = AppUtils.getCountryCode(this);
            String deviceModel = getString(R.string.device_name_aero_tws);
            String deviceId = controller.getAddress();
            GestureSettings config = controller.buttonConfig;
            // Nothing is uploaded when the device never reported its gesture config.
            if (config != null) {
                GestureSettings.ActionConfig left = config.left;
                // Only clickThrice, longPress and slideUpDown of each ear go into the request.
                SlideTapSettingsRequest.SlideTapConfig leftSettings = new SlideTapSettingsRequest.SlideTapConfig(left.clickThrice, left.longPress, left.slideUpDown);
                GestureSettings.ActionConfig right = config.right;
                SlideTapSettingsRequest.SlideTapConfig rightSettings = new SlideTapSettingsRequest.SlideTapConfig(right.clickThrice, right.longPress, right.slideUpDown);
                SlideTapSettingsRequest request = new SlideTapSettingsRequest(userId, countryCode, deviceModel, deviceId, leftSettings, rightSettings);
                new UploadSettingsTask(this).execute(new SlideTapSettingsRequest[]{request});
            }
        }
    }

    public void onGoBack(View v)
    {
        finish();
    }

    @Override
    public final void onDisconnected() {
        // The connection is taken from the service on each call; when there is none the screen
        // closes, so the rest of the method can rely on controller being set.
        controller = aeroService == null ? null : aeroService.gattSession;

        if (controller == null) {
            finish();
            return;
        }

        controller.addListener(this);
        resetSettingsButton.setEnabled(true);

        refreshState();
    }

    // Asks the device for values not known yet, shows the known ones
    public final void refreshState() {
        boolean known = controller.sidetoneOn != null;
        if (!known) {
            byte[] data = AppUtils.intsToBytes(1, 64, 0);
            controller.enqueueWrite(data);
        }
        else {
            updateSidetone();
        }
        // Each value is handled on its own. With sidetone known and config missing, for example,
        // the switch is shown at once and only the config request is queued.
        known = controller.buttonConfig != null;
        if (!known) {
            byte[] data = AppUtils.intsToBytes(0, 71, 0);
            controller.enqueueWrite(data);
        }
        else {
            updateEarGroups();
        }
    }

    @Override
    public final void onStateChanged() {
        finish();
    }

    @Override
    public final void onDisconnected2() {
        // Both controls are disabled first; refreshState then re-enables at once any whose value
        // is cached, and requests the rest from the device.
        sidetoneSwitch.setEnabled(false);
        for (int i = 0; i < 2; i++) {
            earGroups[i].setEnabled(false);
        }
        refreshState();
    }

    @Override
    public final void onReady() {
        finish();
    }

    @Override
    public final void onConnected2() {
    }

    @Override
    public final void onUpdated() {
    }

    @Override
    public final void onPropertyChanged(BudConnection.BudProperty property) {
        switch (property) {
            case SidetoneOnOff:
                // The switch is redrawn before the value is saved. The stored value is keyed by
                // the address string, so each earphone keeps its own setting.
                updateSidetone();
                DeviceStore deviceStore = new DeviceStore(this);
                String bdaddress = controller.getAddressString();
                boolean sidetoneOn = controller.sidetoneOn;
                Hashtable connectedDevices = deviceStore.loadDevices();
                // The entry is changed inside the table that was just loaded, and that whole table
                // is then written back.
                DeviceSettings.getOrCreate(bdaddress, connectedDevices).setSidetoneOn(sidetoneOn);
                deviceStore.saveDevices(connectedDevices);
                break;
            case ButtonConfig:
                updateEarGroups();
                break;
        }
    }

    public final void updateSidetone() {
        // The switch is enabled here and not in onCreate, because it only becomes usable once a
        // device value is known.
        sidetoneSwitch.setEnabled(true);
        updatingSidetone = true;
        sidetoneSwitch.setChecked(controller.sidetoneOn);
        updatingSidetone = false;
        // Skips the toggle animation so the switch shows the device state at once.
        sidetoneSwitch.jumpDrawablesToCurrentState();
    }

    public final void updateEarGroups() {
        GestureSettings config = controller.buttonConfig;
        // Without a config the groups keep their current state until a ButtonConfig change
        // arrives.
        if (config == null) {
            return;
        }
        for (int i = 0; i < earGroups.length; i++) {
            boolean enabled = !saving;
            earGroups[i].setEnabled(enabled);
            GestureSettings.ActionConfig earConfig;
            if (i == 0) {
                earConfig = config.left;
            } else {
                earConfig = config.right;
            }
            earGroups[i].setConfig(earConfig);
        }
    }
}
