/*
 * Shows the first step of a firmware update: instructions, the current firmware version, an update
 * code from stored device settings and a battery warning. onDisconnected takes the BudConnection
 * from the service's gattSession and registers this activity as its listener; onDestroy removes
 * it. Each connection callback and property change re-runs updateUi, which derives every view
 * state from the updateAvailable extra and the session's pages, flags and battery levels. The
 * update button is enabled only when an update is available and both sides report a battery level
 * of at least 50.
 */
package com.dorrotia.controlapp;

import app.devices.DeviceStore;
import app.file.AppUtils;
import app.listeners.ClickDispatcher;
import handlers.ViewClickListener;
import app.model2.DeviceSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import bluetooth.BudConnection;

import com.dorrotia.controlapp.aero.BaseActivity;

public class UpdateFirmware1Activity extends BaseActivity implements BudConnection.BudListener {
    public TextView instruction1TextView;
    public TextView instruction21TextView;
    public TextView instruction22TextView;
    public TextView instruction23TextView;
    public TextView instruction3TextView;
    public View warningView;
    public View updateButton;

    public boolean updateAvailable;
    /**
     * Null until onDisconnected binds it; updateUi checks for null because onCreate calls it
     * first.
     */
    public BudConnection firmwareSession;

    /**
     * Requests data the session still lacks: a fixed three-value write when page 0 or page 1 is
     * absent, and requestInfo when either battery level is negative. The session is used without a
     * null check, so this may run only after it is bound.
     */
    public final void startFirmwareTransfer() {
        if (!firmwareSession.hasPage(0) || !firmwareSession.hasPage(1))
            firmwareSession.enqueueWrite(AppUtils.intsToBytes(
                0, 1, 0
            ));

        if (firmwareSession.batteryLevels[0] < 0 || firmwareSession.batteryLevels[1] < 0)
            firmwareSession.requestInfo();
    }

    public final void updateUi() {
        instruction1TextView.setText(updateAvailable ? R.string.instruction_update_firmware_1_1_1 : R.string.instruction_update_firmware_1_1_2);

        instruction21TextView.setVisibility(updateAvailable ? View.VISIBLE : View.INVISIBLE);

        // The version comes from page 0 if present, otherwise from page 1; with neither, the
        // formatted string gets an empty value.
        String firmwareVersionCode = "";
        if (firmwareSession != null) {
            if (firmwareSession.hasPage(0))
                firmwareVersionCode = AppUtils.formatVersion(firmwareSession.pages[0]);
            else if (firmwareSession.hasPage(1))
                firmwareVersionCode = AppUtils.formatVersion(firmwareSession.pages[1]);
        }
        instruction22TextView.setText(String.format(getResources().getString(R.string.instruction_update_firmware_1_2_2), firmwareVersionCode));
        instruction22TextView.setVisibility(updateAvailable ? View.VISIBLE : View.INVISIBLE);

        // Stored FirmwareInfo is looked up by the session's address string; the left code is
        // preferred over the right, and an empty code is shown when neither exists or no session
        // is bound.
        DeviceSettings.FirmwareInfo deviceState = firmwareSession != null ? new DeviceStore(this).getDeviceState(firmwareSession.getAddressString()) : null;

        String updateCode = "";
        if (deviceState != null) {
            if (deviceState.getCodeLeft() != null)
                updateCode = deviceState.getCodeLeft();
            else if (deviceState.getCodeRight() != null)
                updateCode = deviceState.getCodeRight();
        }
        instruction23TextView.setText(String.format(getResources().getString(R.string.instruction_update_firmware_1_2_3), updateCode));
        instruction23TextView.setVisibility(updateAvailable ? View.VISIBLE : View.INVISIBLE);

        instruction3TextView.setVisibility(updateAvailable ? View.VISIBLE : View.INVISIBLE);

        // Both sides need their flag set and a level of at least 50. For example, levels 60 and 45
        // give false, so with an update available the warning shows and the button stays disabled
        // at 0.6 alpha.
        boolean isBatteryLevelSufficient = firmwareSession != null &&
            (firmwareSession.flags[0] && firmwareSession.batteryLevels[0] >= 50) &&
            (firmwareSession.flags[1] && firmwareSession.batteryLevels[1] >= 50)
        ;
        warningView.setVisibility(updateAvailable && !isBatteryLevelSufficient ? View.VISIBLE : View.INVISIBLE);

        updateButton.setEnabled(updateAvailable && isBatteryLevelSufficient);
        updateButton.setAlpha(updateAvailable && isBatteryLevelSufficient ? 1.0f : 0.6f);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmware1);

        // Defaults to false when the extra is missing; that hides the version, code and battery
        // details and disables the update button.
        updateAvailable = getIntent().getBooleanExtra("updateAvailable", false);

        instruction1TextView = findViewById(R.id.instruction1TextView);
        instruction21TextView = findViewById(R.id.instruction21TextView);
        instruction22TextView = findViewById(R.id.instruction22TextView);
        instruction23TextView = findViewById(R.id.instruction23TextView);
        instruction3TextView = findViewById(R.id.instruction3TextView);
        warningView = findViewById(R.id.warningView);

        findViewById(R.id.cancelButton).setOnClickListener(new ViewClickListener(6, this));

        updateButton = findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new ClickDispatcher(6, this));

        // No session is bound yet, so this first pass shows empty version and code values and
        // treats the battery as insufficient.
        updateUi();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (firmwareSession != null)
            firmwareSession.listeners.remove(this);
    }

    public void onGoBack(View view) {
        finish();
    }

    @Override
    public final void onConnected2() {
        updateUi();
    }

    @Override
    public final void onDisconnected2() {
        // After the refresh, data requests run again, so any page or battery level still missing
        // is asked for again.
        updateUi();
        startFirmwareTransfer();
    }

    @Override
    public final void onDisconnected() {
        // Without a session from aeroService this screen has no device data to show and closes
        // itself.
        firmwareSession = (aeroService != null) ? aeroService.gattSession : null;

        if (firmwareSession == null) {
            finish();
            return;
        }

        firmwareSession.addListener(this);
        startFirmwareTransfer();

        updateUi();
    }

    @Override
    public final void onPropertyChanged(BudConnection.BudProperty property) {
        updateUi();
    }

    @Override
    public final void onUpdated() {
    }

    @Override
    public final void onReady() {
        // Closes this screen as soon as the session reports onReady.
        finish();
    }
}
