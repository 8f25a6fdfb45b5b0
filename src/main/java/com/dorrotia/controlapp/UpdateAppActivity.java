/*
 * Shows the app-update screen and hands taps on its update button to a ClickDispatcher created
 * with index 5 and this activity.
 */
package com.dorrotia.controlapp;

import app.listeners.ClickDispatcher;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class UpdateAppActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);

        findViewById(R.id.updateButton).setOnClickListener(new ClickDispatcher(5, this));
    }
}
