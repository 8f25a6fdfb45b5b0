/*
 * Shows the software-update menu with a red marker when the updateAvailable extra is true, and
 * routes its firmware and app buttons to ClickDispatcher index 7 and ViewClickListener index 8.
 * Like the firmware screens, onDisconnected takes the BudConnection from the service and closes
 * the screen if none exists. The activity listens to that session until onDestroy and closes when
 * onReady is called.
 */
package com.dorrotia.controlapp;

import app.listeners.ClickDispatcher;
import handlers.ViewClickListener;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import bluetooth.BudConnection;

import com.dorrotia.controlapp.aero.BaseActivity;

public class UpdateSoftwareActivity extends BaseActivity implements BudConnection.BudListener {
    public BudConnection firmwareSession;
    public boolean updateAvailable;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_software);

        updateAvailable = getIntent().getBooleanExtra("updateAvailable", false);
        ((ImageView)findViewById(R.id.firmwareUpdateAvailableImageView)).setImageResource(updateAvailable ? R.drawable.disc_red_14 : 0);

        findViewById(R.id.updateFirmwareButton).setOnClickListener(new ClickDispatcher(7, this));
        findViewById(R.id.updateAppButton).setOnClickListener(new ViewClickListener(8, this));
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
    }

    @Override
    public final void onDisconnected2() {
    }

    @Override
    public final void onDisconnected() {
        firmwareSession = (aeroService != null) ? aeroService.gattSession : null;

        if (firmwareSession == null) {
            finish();
            return;
        }

        firmwareSession.addListener(this);
    }

    @Override
    public final void onPropertyChanged(BudConnection.BudProperty property) {
    }

    @Override
    public final void onUpdated() {
    }

    @Override
    public final void onReady() {
        finish();
    }
}
