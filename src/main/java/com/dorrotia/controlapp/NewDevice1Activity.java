/*
 * Shows the new-device layout and passes the done button's clicks to the shared ClickDispatcher
 * with code 2; the activity holds no state of its own.
 */
package com.dorrotia.controlapp;

import android.os.Bundle;

import app.listeners.ClickDispatcher;
import app.tasks.BaseActivity;

public class NewDevice1Activity extends BaseActivity {
    public static final int resultCanceled = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device1);
        findViewById(R.id.doneButton).setOnClickListener(new ClickDispatcher(2, this));
    }
}
