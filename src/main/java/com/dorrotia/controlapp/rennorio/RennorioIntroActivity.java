/*
 * Shows the intro layout and binds its next-step button to a ViewClickListener with code 11.
 */
package com.dorrotia.controlapp.rennorio;

import android.os.Bundle;
import android.view.View;

import com.dorrotia.controlapp.R;

import handlers.ViewClickListener;
import app.rennorio.internal.RennorioBaseActivity;

/**
 * Entry screen of the rennorio flow; back press leaves through the session.
 */
public class RennorioIntroActivity extends RennorioBaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rennorio_intro);

        if (session == null)
            return;

        findViewById(R.id.nextStepButton).setOnClickListener(new ViewClickListener(11, this));
    }

    /**
     * Unlike the test screens, which call confirmAbort, this screen opens the session's abort
     * dialog.
     */
    public void onGoBack(View view) {
        session.showAbortDialog();
    }

    @Override
    public final void onBackPressed() {
        onGoBack(null);
    }
}
