/*
 * Shows the outcome of a firmware update: the "success" extra picks the first line, and the second
 * line shows the string resource id passed as "message". The done button goes to a
 * ViewClickListener with index 7.
 */
package com.dorrotia.controlapp;

import handlers.ViewClickListener;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class UpdateFirmware3Activity extends app.tasks.BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmware3);

        boolean isDone = getIntent().getBooleanExtra("success", false);

        ((TextView)findViewById(R.id.instruction1TextView)).setText(isDone ? R.string.instruction_update_firmware_3_1_1 : R.string.instruction_update_firmware_3_1_2);

        int messageResId = getIntent().getIntExtra("message", 0);

        TextView instruction2TextView = findViewById(R.id.instruction2TextView);

        instruction2TextView.setText(messageResId);

        findViewById(R.id.doneButton).setOnClickListener(new ViewClickListener(7, this));
    }

    public void onGoBack(View view) {
        finish();
    }
}
