package com.dorrotia.controlapp;

import app.listeners.ClickDispatcher;

import android.os.Bundle;

public class UpdateAppActivity extends d.d_2 {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);

        findViewById(R.id.updateButton).setOnClickListener(new ClickDispatcher(5, this));
    }
}
