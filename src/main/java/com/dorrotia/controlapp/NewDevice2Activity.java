/*
 * Shows the second new-device layout; the done button is handled by ViewClickListener with code 4,
 * and the activity holds no state of its own.
 */
package com.dorrotia.controlapp;

import android.os.Bundle;

import app.tasks.BaseActivity;
import handlers.ViewClickListener;

public class NewDevice2Activity extends BaseActivity {
    public static final int resultCanceled = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device2);
        findViewById(R.id.doneButton).setOnClickListener(new ViewClickListener(4, this));
    }
}
