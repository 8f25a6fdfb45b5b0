/*
 * Measures surrounding noise with SoundMeter while the screen is visible, and opens a new
 * hearing-result record. onCreate stamps a start time on a fresh HearingResult and stores it as
 * JSON under "rennorio" in the "data" preferences. onResume requests audio focus and, once
 * RECORD_AUDIO is granted, creates, initialises and starts the meter at 48000 Hz and posts a
 * DelayedAction after 200 ms. Without the permission it asks under request code 0, and the grant
 * callback starts the meter in the same way. onPause cancels pending posts and tears the meter
 * down, and the recording flag keeps start and teardown paired.
 */
package com.dorrotia.controlapp.rennorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.listeners.ClickDispatcher;
import app.file.AppUtils;
import app.rennorio.internal.RennorioBaseActivity;
import app.rennorio.internal.DelayedAction;
import app.model2.HearingResult;

import com.google.gson.Gson;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.audio.AudioUtil;
import com.dorrotia.controlapp.audio.SoundMeter;
import com.dorrotia.controlapp.ui.VolumeView;

import java.util.Date;

public class NoiseActivity extends RennorioBaseActivity {

    public TextView volumeTextView;
    public VolumeView volumeView;

    public final Handler handler = new Handler();
    /**
     * True from meter start until onPause tears it down. This stops onResume and the permission
     * callback from both starting the meter.
     */
    public boolean recording = false;
    public static final int defaultValue = 0;

    @Override
    public final void onBackPressed() {
        onGoBack(null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noise);

        // Without a session from the base activity, the screen keeps its layout but sets up no
        // views, audio defaults or stored record.
        if(session==null) return;

        volumeControlEnabled = false;

        AudioUtil.applyDefaultStreamValues(this);

        volumeTextView = findViewById(R.id.volumeTextView);
        volumeTextView.setText(null);
        volumeView = findViewById(R.id.volumeView);
        findViewById(R.id.nextStepButton).setOnClickListener(new ClickDispatcher(10, this));

        HearingResult rennorio = new HearingResult();
        rennorio.setStartTime(new Date());

        // Overwrites any earlier result under "rennorio"; RennorioResultActivity reads this
        // entry back.
        SharedPreferences.Editor data = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        data.putString("rennorio", new Gson().toJson(rennorio));
        data.apply();
    }

    /**
     * Back, including the system back through onBackPressed, leaves through session.exit rather
     * than finishing only this activity.
     */
    public void onGoBack(View v){
        session.exit();
    }

    @Override
    public final void onPause(){
        super.onPause();
        if(recording){
            // Passing null removes every pending post, including the DelayedAction, so nothing
            // runs against the meter after it is deleted. Teardown goes stop, deinitialize,
            // delete, the reverse of create, initialize, start.
            handler.removeCallbacksAndMessages(null);
            SoundMeter.stop();
            SoundMeter.deinitialize();
            SoundMeter.delete();
            recording = false;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode==0){
            // Starts only on a single granted permission while not already recording. A denial
            // leaves the meter off, and the next onResume asks again.
            if(grantResults.length==1 && grantResults[0]==PackageManager.PERMISSION_GRANTED && !recording){
                SoundMeter.create();
                SoundMeter.initialize(48000.0F);
                SoundMeter.start();
                recording = true;
                // The first DelayedAction runs 200 ms after the meter starts, on the thread the
                // handler was created on.
                handler.postDelayed(new DelayedAction(0, this), 200L);
            }
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onResume(){
        super.onResume();
        AppUtils.requestAudioFocus(this);
        int permissionResult = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);
        boolean permissionGranted = permissionResult==PackageManager.PERMISSION_GRANTED;
        if(permissionGranted){
            if(!recording){
                SoundMeter.create();
                SoundMeter.initialize(48000.0F);
                SoundMeter.start();
                recording = true;
                handler.postDelayed(new DelayedAction(0, this), 200L);
            }
        }else{
            // Request code 0 matches the branch that onRequestPermissionsResult handles itself.
            ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.RECORD_AUDIO }, 0);
        }
    }

}
