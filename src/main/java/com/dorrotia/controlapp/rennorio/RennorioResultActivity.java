/*
 * Turns the stored hearing-test result into a seven-band equalizer preset, applies it to the
 * device through the session, and lets the user adjust it while a looped test sound plays.
 * onCreate reads the "rennorio" JSON, averages the two ears per frequency and maps that spread
 * onto the session's default gains within each band's limits. It finishes at once if no levels
 * come out. It then wires the views, pushes every band to the session, stamps an end time on the
 * record and submits it with SubmitRennorioTask. onResume sets music volume to half of maximum and
 * starts the loop; onPause restores the volume, releases the player and abandons audio focus.
 */
package com.dorrotia.controlapp.rennorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import handlers.ViewClickListener;
import app.file.AppUtils;
import app.file.ContextAsyncTask;
import app.devices.DeviceStore;
import app.rennorio.internal.RennorioBaseActivity;
import app.rennorio.internal.Presenter;
import app.rennorio.internal.ResultClickListener;
import app.model.HearingTestRequest;
import app.model.ServerDataResponse;
import app.model2.HearingResult;
import app.model2.UserProfile;
import ui.CheckedChangeHandler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrotia.controlapp.App;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.api.ApiClient;
import com.dorrotia.controlapp.ui.EqualizerView;
import com.dorrotia.controlapp.ui.SimpleSwitch;

import java.io.IOException;
import java.util.Date;

public class RennorioResultActivity extends AppCompatActivity {

    public Presenter session;
    /**
     * levels holds the current per-band gains and follows equalizer edits; adjustedLevels is a
     * copy taken right after the preset is computed.
     */
    public byte[] levels, adjustedLevels;
    public EqualizerView equalizerView;
    public SimpleSwitch equalizerSwitch;

    public MediaPlayer player;
    public final Handler handler = new Handler();
    /**
     * Music-stream volume captured in onResume and restored in onPause.
     */
    public int savedVolume;

    @Override
    public final void onBackPressed() {
        onGoBack(null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rennorio_result);

        session = ((App)getApplication()).createActivityController(this);
        if(session==null) return;

        HearingResult rennorio;
        try{
            SharedPreferences data = getSharedPreferences("data", Context.MODE_PRIVATE);
            String json = data.getString("rennorio", null);
            rennorio = new Gson().fromJson(json, HearingResult.class);
            // A missing entry (Gson returns null for null input) and malformed JSON both fall back
            // to an empty HearingResult; the left/right check below then decides.
            if(rennorio==null) rennorio = new HearingResult();
        }catch(JsonSyntaxException e){
            rennorio = new HearingResult();
        }

        float[] left = rennorio.getLeft();
        float[] right = rennorio.getRight();
        // Unless both ears are present, levels stays null and the activity finishes below.
        if(left==null || right==null){
            levels = null;
        }else{
            // Average of both ears per measured frequency
            int n = left.length;
            float[] vv = new float[n];
            // For example, left 10 and right 20 average to 15.
            for(int a=0;a<n;a++) vv[a] = (left[a] + right[a]) / 2f;

            float minValue = vv[0], maxValue = vv[0];
            for(int a=1;a<n;a++){
                minValue = Math.min(minValue, vv[a]);
                maxValue = Math.max(maxValue, vv[a]);
            }

            int[] defaultGains = session.getDefaultGains2();
            // The session's default gains are narrowed to bytes, and only the first seven are
            // used.
            byte[] defaultGains2 = new byte[7];
            for(int a=0;a<7;a++) defaultGains2[a] = (byte)defaultGains[a];

            levels = new byte[7];
            if(maxValue==minValue){
                // Flat result: raise the outer bands by a fixed amount
                System.arraycopy(defaultGains2, 0, levels, 0, 7);
                int change;
                // Example: a flat 25 adds 5 to bands 0, 1, 5 and 6; a flat -15 adds 1; a flat 0
                // adds nothing. Bands 2 to 4 keep their defaults.
                if(minValue>=20) change = 5;
                else if(minValue<=-12) change = 1;
                else change = 0;
                int[] bands = { 0, 1, 5, 6 };
                for(int indx : bands) levels[indx] += change;
            }else{
                // Scale the results to 0..6 and extrapolate the lowest band
                float[] values = new float[7];
                // Band a takes average a-1, so the lowest average maps to 0 and the highest to 6;
                // with min 10 and max 40, an average of 25 gives 6*15/30 = 3.
                for(int a=1;a<7;a++) values[a] = 6 * (vv[a-1] - minValue) / (maxValue - minValue);

                values[6] /= 2;
                // The top band is halved. Band 0 is extrapolated in a straight line from bands 1
                // and 2 across FREQUENCIES, then halved and clamped to 0..3; if bands 1 and 2 both
                // hold 4, the slope is 0 and band 0 gets 2.
                values[0] = Math.max(0, Math.min(3, (values[2] + (RennorioBaseActivity.FREQUENCIES[0] - RennorioBaseActivity.FREQUENCIES[2]) * ((values[1] - values[2]) / (RennorioBaseActivity.FREQUENCIES[1] - RennorioBaseActivity.FREQUENCIES[2]))) / 2));
                for(int a=0;a<7;a++){
                    values[a] += defaultGains2[a];
                    // Each value is offset by the band's default gain, clamped to the session's
                    // limits for that band, and rounded; within range, 2.6 becomes 3.
                    values[a] = Math.max(session.getBandMinimumGain(a), Math.min(session.getBandMaximumGain(a), values[a]));
                    levels[a] = (byte)Math.round(values[a]);
                }
            }
        }

        if(levels==null){
            finish();
            return;
        }

        findViewById(R.id.instructionGroup).setOnClickListener(new ResultClickListener(this, 0));

        equalizerView = findViewById(R.id.equalizerView);
        equalizerView.setModeTint(getColor(R.color.gold));
        session.setEqualizerRange(equalizerView);
        // A moved band changes the live levels; the device gets it only while the switch is on.
        equalizerView.setOnChangeListener((band, value) -> {
            levels[band] = (byte) value;
            if (equalizerSwitch.isChecked()) session.setGain(band, value);
        });
        findViewById(R.id.revertButton).setOnClickListener(new ResultClickListener(this, 1));

        equalizerSwitch = findViewById(R.id.equalizerOnOffSwitch);
        equalizerSwitch.setChecked(true);
        equalizerSwitch.setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));
        ((Button)findViewById(R.id.yesButton)).setOnClickListener(new ResultClickListener(this, 2));
        ((Button)findViewById(R.id.noButton)).setOnClickListener(new ViewClickListener(12, this));

        // Every band is written to the view and to the device, so the device starts out playing
        // the computed preset.
        adjustedLevels = new byte[levels.length];
        for(int a=0;a<levels.length;a++){
            adjustedLevels[a] = levels[a];
            equalizerView.setBandValue(a, levels[a]);
            session.setGain(a, levels[a]);
        }

        // The record is read again and stamped with an end time. The stamped copy goes into the
        // request only; nothing here writes it back to preferences.
        try{
            SharedPreferences data = getSharedPreferences("data", Context.MODE_PRIVATE);
            String json = data.getString("rennorio", null);
            rennorio = new Gson().fromJson(json, HearingResult.class);
            if(rennorio==null) rennorio = new HearingResult();
        }catch(JsonSyntaxException e){
            rennorio = new HearingResult();
        }
        rennorio.setEndTime(new Date());

        UserProfile user;
        try{
            SharedPreferences data = getSharedPreferences("data", Context.MODE_PRIVATE);
            String json = data.getString("user", null);
            user = new Gson().fromJson(json, UserProfile.class);
        }catch(JsonSyntaxException e){
            user = null;
        }

        String deviceAddress = session.getDeviceAddress();
        // Falls back to the device address when there is no stored user, the user JSON is
        // malformed or it has no email.
        String userId = user!=null && user.getEmail()!=null ?user.getEmail() :deviceAddress;
        String deviceName = session.getDeviceName();
        HearingTestRequest request = new HearingTestRequest(userId, deviceName, deviceAddress, rennorio);
        // The upload runs in the background through ContextAsyncTask, so onCreate does not wait
        // for it.
        new SubmitRennorioTask(this).execute(new HearingTestRequest[]{ request });
    }

    public void onGoBack(View v){
        // Back, including the system back through onBackPressed, goes to the device's primary
        // screen through the session.
        session.openDevicePrimary();
    }

    @Override
    public final void onPause(){
        super.onPause();
        AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Puts back the volume saved in onResume; flags 0 changes it without showing any volume
        // UI.
        if (manager!=null) manager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        player.stop();
        player.release();
        player = null;
        AppUtils.abandonAudioFocus(this);
    }

    @Override
    public final void onResume(){
        super.onResume();
        AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (manager!=null){
            savedVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Integer division: a maximum of 15 sets volume 7.
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume/2, 0);
        }
        player = new MediaPlayer();
        try{
            // The asset is prepared synchronously and loops until onPause. An IOException is only
            // printed, and no sound plays.
            AssetFileDescriptor afd = getAssets().openFd("XRound V1-1 loop test long_minus_3dB.wav");
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.prepare();
            player.setVolume(1, 1);
            player.setLooping(true);
            player.start();
        }catch(IOException e){
            e.printStackTrace();
        }

    }

    public int pendingCount = 0;

    /**
     * Sends the single HearingTestRequest to the "app_tailorID" endpoint with authentication and
     * returns whether the server reported success. onPostExecute passes that result to
     * notifyResult.
     */
    public static final class SubmitRennorioTask extends ContextAsyncTask {

        public SubmitRennorioTask(Context context){ super(context, null); }

        @Override
        public final Boolean doInBackground(Object... params){
            HearingTestRequest[] request = (HearingTestRequest[]) params;
            Context context = getContext2();
            // If the context is no longer available, the task returns false without any network
            // call.
            if(context==null) return false;

            ApiClient apiClient = new ApiClient(new DeviceStore(context));
            // Only the first request in params is sent.
            ServerDataResponse result = apiClient.requestWithAuth(ServerDataResponse.class, "app_tailorID", request[0], true);
            return result.isSuccess();
        }

        @Override
        public final void onPostExecute(Object result){
            notifyResult(result);
        }

    }

}
