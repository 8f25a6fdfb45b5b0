/*
 * Drives the main control screen for a connected device: it binds to the service's current
 * session, requests any device properties still unknown, and keeps gaming mode, surround level and
 * a ten-band equalizer in step between the device, the on-screen controls and the "data"
 * preferences. Band edits and preset choices are sent to the device, saved as a JSON
 * "sound_config" snapshot, and uploaded on start, stop, preset changes and shares by background
 * tasks that report to handler objects. Share-code scans, custom presets and the rennorio tuning
 * flow return through onActivityResult and onNewIntent. Equalizer and share methods read device,
 * so a session must be bound in onDisconnected before they run.
 */
package com.dorrotia.controlapp;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrotia.controlapp.aero.BaseActivity;
import com.dorrotia.controlapp.api.ApiClient;
import com.dorrotia.controlapp.api.ApiResponse;
import com.dorrotia.controlapp.ui.EqualizerPresetDropdownButton;
import com.dorrotia.controlapp.ui.EqualizerView;
import com.dorrotia.controlapp.ui.GamingModeSwitch;
import com.dorrotia.controlapp.ui.SurroundSwitch;

import app.rennorio.internal.Presenter;
import app.callback.MultiDispatchListener;
import app.devices.DeviceStore;
import app.file.AppUtils;
import app.file.ContextAsyncTask;
import app.listeners2.DevicePrimaryButtonListener;
import app.listeners2.DevicePrimaryClickListener;
import app.listeners2.DevicePrimaryDialogListener;
import app.listeners2.DevicePrimaryListener;
import app.listeners2.DevicePrimaryResultHandler;
import app.listeners2.EqualizerLayoutListener;
import app.listeners2.SoundConfigCallback;
import app.model.DeviceIdRequest;
import app.model.DeviceSettingsRequest;
import app.model.DeviceVersionRequest;
import app.model.EqShareRequest;
import app.model.EqSettingsResponse;
import app.model.EqShareResponse;
import app.model.FirmwareResponse;
import app.model2.DeviceSettings;
import app.model2.Equalizer;
import app.model2.UserProfile;

import bluetooth.BudConnection;

import ui.callback.DispatchingCallback;
import ui.dialogs.LeftMenuView;
import ui.dialogs.SelectCustomPresetDialog;

/**
 * The connection callbacks below are where device is assigned and where the activity registers
 * itself; onStateChanged, onReady and onDisconnected with no session all end the screen with
 * finish.
 */
public class DevicePrimaryActivity extends BaseActivity implements BudConnection.BudListener, LeftMenuView.LeftMenuListener
{
    // Selected tag of the preset tailored by rennorio.
    private static final int PRESET_INDEX_TAILOR = -1001;

    public LeftMenuView controlView;
    public TextView deviceNameView;
    public ImageButton goSecondaryButton;
    public GamingModeSwitch gamingModeSwitch;
    public ImageView surroundIconView;
    public ImageView logoSmallIconView;
    public EqualizerView equalizerView;
    public ViewGroup frequencyTitleGroup;
    public EqualizerPresetDropdownButton presetDropdownButton;
    public ViewGroup buttonsGroup;
    public View redoRennorioButton;
    public View saveEqualizerButton;
    public View revertToDefaultButton;
    public View shareButton;
    public View bottomDividerView;
    public SurroundSwitch surroundSwitch;

    /**
     * Null until onDisconnected binds the service session. Methods that read its address or send
     * gains rely on it being bound, and onDestroy checks it before unregistering.
     */
    public BudConnection device;
    /**
     * Set once in onCreate from stored JSON or a default, so it is non-null for the rest of the
     * activity's life.
     */
    public Equalizer equalizer;
    /**
     * Copied from the "showUpdate" intent extra when a device is bound, then consumed by the next
     * onResume, so each time it is set the firmware check is tried at most once.
     */
    public boolean showUpdate = false;
    /**
     * Raised when onResume starts a firmware check task and lowered again in onPause.
     */
    public boolean firmwareUpdateRunning = false;
    public boolean needsDeviceSync = false;

    /**
     * Receives the FirmwareResponse from FirmwareCheckTask, or null when the task's context was
     * gone.
     */
    public final DevicePrimaryResultHandler firmwareListener = new DevicePrimaryResultHandler(this, 0);

    /**
     * Fetches firmware data for the single DeviceVersionRequest it is given, off the main thread,
     * and passes the response straight to the handler without a progress dialog.
     */
    public static final class FirmwareCheckTask extends ContextAsyncTask
    {
        public FirmwareCheckTask(Context context, DevicePrimaryResultHandler handler)
        {
            super(context, handler);
        }

        @Override
        public final Object doInBackground(Object[] args)
        {
            // The cast holds because onResume executes this task with a DeviceVersionRequest
            // array; only element 0 is read.
            DeviceVersionRequest[] requests = (DeviceVersionRequest[]) args;

            Context context = getContext2();
            // With the context released, no request is made and the handler is notified with null.
            if (context == null)
                return null;

            DeviceVersionRequest request = requests[0];
            ApiClient client = new ApiClient(new DeviceStore(context));
            return client.getFirmware(request);
        }

        @Override
        public final void onPostExecute(Object r)
        {
            this.notifyResult((FirmwareResponse) r);
        }
    }

    /**
     * Receives the ScanResult2 from ShareScanTask; null when the task's context was gone.
     */
    public final SoundConfigCallback shareScanListener = new SoundConfigCallback(this, 0);

    /**
     * Carries either a string resource id for an error or the gains decoded from a share code;
     * errorMessageId stays 0 when gains are set.
     */
    public static final class ScanResult2
    {
        public int errorMessageId;
        public byte[] gains;
    }

    public static final class ShareScanTask extends ContextAsyncTask
    {
        public ShareScanTask(Context context, SoundConfigCallback handler)
        {
            super(context, handler);
        }

        @Override
        public final Object doInBackground(Object[] args)
        {
            EqShareRequest[] requests = (EqShareRequest[]) args;
            EqShareRequest request;
            ApiClient client;

            Context context = getContext2();
            if (context == null)
                return null;

            request = requests[0];
            ScanResult2 result = new ScanResult2();

            client = new ApiClient(new DeviceStore(context));
            EqSettingsResponse response = client.requestWithAuth(EqSettingsResponse.class, "app_scan_share_code", request, true);

            // A successful reply without equalizer bytes is still reported as an invalid code, so
            // the handler gets either gains or an error id, never both.
            if (response.isSuccess())
            {
                byte[] gains = response.getEqBytes();
                if (gains == null)
                    result.errorMessageId = R.string.error_message_invalid_share_code;
                else
                    result.gains = gains;
            }
            else
            {
                result.errorMessageId = AppUtils.getErrorMessageResId(response);
            }

            return result;
        }

        @Override
        public final void onPostExecute(Object r)
        {
            ScanResult2 result = (ScanResult2) r;
            // The loading dialog from onPreExecute is closed before the handler runs, so the
            // handler can open its own UI.
            this.dismissDialog();
            this.notifyResult(result);
        }

        @Override
        public final void onPreExecute()
        {
            this.showProgressDialog(R.string.loading);
        }
    }

    /**
     * Receives the ShareResult from EqualizerShareTask.
     */
    public final DevicePrimaryResultHandler equalizerShareListener = new DevicePrimaryResultHandler(this, 1);

    /**
     * Works in two steps: a pending sound config, if given, is uploaded first, and the share code
     * is requested only after that upload succeeds. A failed upload returns its error at once and
     * leaves the stored config in place, so onStart or onStop will send it again.
     */
    public static final class EqualizerShareTask extends ContextAsyncTask
    {
        public final DeviceSettingsRequest soundConfig;
        public final boolean applyToDevice;

        public EqualizerShareTask(Context context, DevicePrimaryResultHandler handler, DeviceSettingsRequest soundConfig, boolean applyToDevice)
        {
            super(context, handler);
            this.soundConfig = soundConfig;
            this.applyToDevice = applyToDevice;
        }

        @Override
        public final Object doInBackground(Object[] args)
        {
            DeviceIdRequest[] requests = (DeviceIdRequest[]) args;
            DeviceIdRequest request;
            ApiClient client;

            Context context = getContext2();
            if (context == null)
                return null;

            request = requests[0];
            ShareResult result = new ShareResult();

            // The caller's flag is copied into the result on every path, including early error
            // returns, so the handler always receives it.
            result.isCustomized = this.applyToDevice;
            client = new ApiClient(new DeviceStore(context));

            if (soundConfig != null)
            {
                ApiResponse response = client.getSoundSetting(soundConfig);
                if (!response.isSuccess())
                {
                    result.errorMessageId = AppUtils.getErrorMessageResId(response);
                    return result;
                }

                // The key is removed only after a successful upload so onStart and onStop stop
                // resending it; apply writes asynchronously, which is allowed from this background
                // thread.
                SharedPreferences.Editor editor = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                editor.remove("sound_config");
                editor.apply();
            }

            // Also runs when no config was passed, so without a pending snapshot the share code is
            // requested directly.
            EqShareResponse response = client.requestWithAuth(EqShareResponse.class, "app_get_eq_share_code", request, true);
            if (response.isSuccess())
            {
                result.shareCode = response.getEqShareCode();
            }
            else
            {
                result.errorMessageId = AppUtils.getErrorMessageResId(response);
            }

            return result;
        }

        @Override
        public final void onPostExecute(Object r)
        {
            ShareResult result = (ShareResult) r;

            this.dismissDialog();
            this.notifyResult(result);
        }

        @Override
        public final void onPreExecute()
        {
            this.showProgressDialog(R.string.loading);
        }
    }

    /**
     * The task sets errorMessageId on any failure and shareCode on success; isCustomized holds the
     * task's applyToDevice flag in every case.
     */
    public static final class ShareResult
    {
        public int errorMessageId;
        public String shareCode;
        public boolean isCustomized;
    }

    public int lastSelectedIndex = 0;
    /**
     * Receives the Boolean upload outcome from SoundConfigUploadTask, FALSE when the task's
     * context was gone.
     */
    public final SoundConfigCallback soundUploadListener = new SoundConfigCallback(this, 1);

    /**
     * Uploads one DeviceSettingsRequest and reports only whether the server accepted it. Unlike
     * EqualizerShareTask it leaves the stored "sound_config" key in place, so the same snapshot
     * goes out again on the next start or stop.
     */
    public static final class SoundConfigUploadTask extends ContextAsyncTask
    {
        public SoundConfigUploadTask(Context context, SoundConfigCallback handler)
        {
            super(context, handler);
        }

        @Override
        public final Object doInBackground(Object[] args)
        {
            DeviceSettingsRequest[] requests = (DeviceSettingsRequest[]) args;
            DeviceSettingsRequest request;
            ApiClient client;

            Context context = getContext2();
            if (context == null)
                return Boolean.FALSE;

            request = requests[0];
            client = new ApiClient(new DeviceStore(context));

            ApiResponse response = client.getSoundSetting(request);
            return response.isSuccess();
        }

        @Override
        public final void onPostExecute(Object r)
        {
            this.notifyResult((Boolean) r);
        }
    }

    public void onGoBack(View view)
    {
        finish();
    }

    /**
     * The button is disabled in onCreate and enabled only once onDisconnected binds a device,
     * which keeps device non-null when its address is passed on.
     */
    public void onGoSecondary(View view)
    {
        Intent intent = new Intent(this, DeviceSecondaryActivity.class);
        intent.putExtra("device", device.getAddressString());
        startActivity(intent);
    }

    /**
     * Backdrop and menu become visible before the animation so they show while EXPAND_PROGRESS
     * runs from 0 to 1; setAutoCancel makes starting this animator cancel any running animator on
     * the same target and property.
     */
    public void onShowMenu(View view)
    {
        LeftMenuView menu = controlView;
        menu.expanded = true;
        menu.refreshViews();
        menu.backgroundView.setVisibility(View.VISIBLE);
        menu.menuView.setVisibility(View.VISIBLE);
        menu.expandAnimator = ObjectAnimator.ofFloat(menu, LeftMenuView.EXPAND_PROGRESS, new float[] { 0f, 1f });
        menu.expandAnimator.setDuration(menu.animationDuration);
        menu.expandAnimator.setAutoCancel(true);
        menu.expandAnimator.start();
    }

    /**
     * Builds the server snapshot of the current sound settings: identity (stored user email, or
     * the device address when no usable profile exists), tailor state, ten bands, preset index,
     * surround index and music volume as a fraction of its maximum.
     */
    public final DeviceSettingsRequest buildSoundConfig()
    {
        UserProfile user = null;
        try
        {
            SharedPreferences prefs = this.getSharedPreferences("data", Context.MODE_PRIVATE);
            String userJson = prefs.getString("user", null);
            // Gson returns null for a null string, so a missing "user" key falls through to the
            // address fallback the same way malformed JSON does.
            user = new Gson().fromJson(userJson, UserProfile.class);
        }
        catch (JsonSyntaxException e)
        {
        }

        String email = (user != null && user.getEmail() != null) ? user.getEmail() : device.getAddress();
        String countryCode = AppUtils.getCountryCode(this);
        String address = device.getAddress();
        String deviceName = getString(R.string.device_name_aero_tws);
        // Three outcomes: NO without tailor gains, YES_DEFAULT when they exist and are unchanged,
        // YES_MODIFY when they were edited.
        DeviceSettingsRequest.TailorIdMode tailorState = equalizer.hasTailorGains()
            ? (equalizer.isTailorUnchanged() ? DeviceSettingsRequest.TailorIdMode.YES_DEFAULT : DeviceSettingsRequest.TailorIdMode.YES_MODIFY)
            : DeviceSettingsRequest.TailorIdMode.NO;
        DeviceSettingsRequest.TailorAlgorithm version = DeviceSettingsRequest.TailorAlgorithm.V1_3;

        Equalizer.BandSettings[] bands = equalizer.toBands();
        // Exactly ten bands are copied, so toBands must return at least ten entries.
        DeviceSettingsRequest.EqBand[] bandSettings = new DeviceSettingsRequest.EqBand[10];
        for (int u = 0; u < 10; u++)
        {
            Equalizer.BandSettings band = bands[u];
            DeviceSettingsRequest.EqBand setting = new DeviceSettingsRequest.EqBand();
            setting.type = band.type;
            setting.frequency = band.frequency;
            setting.gain = band.gain;
            // Raw unsigned factor byte converted to a float value: (raw - 3) / 32 + 0.1
            setting.factor = ((band.factor & 0xff) - 3) * 0.03125f + 0.1f;
            bandSettings[u] = setting;
        }

        int surroundIndex = surroundSwitch.getSelectedIndex();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Example: stream volume 6 with a maximum of 15 gives 0.4; without an AudioManager the
        // volume is sent as 0.
        float volume = audioManager == null ? 0f
            : (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        return new DeviceSettingsRequest(email, countryCode, address, deviceName, tailorState, tailorState, version,
            bandSettings, equalizer.getPresetIndex(), surroundIndex, volume);
    }

    /**
     * Reads the pending sound config along with the identity, so a share first sends unsent edits
     * to the server before asking for a code; a missing or malformed config just skips that step.
     */
    public final void shareEqualizer(boolean applyToDevice)
    {
        String email;
        try
        {
            SharedPreferences prefs = this.getSharedPreferences("data", Context.MODE_PRIVATE);
            String userJson = prefs.getString("user", null);

            UserProfile user = new Gson().fromJson(userJson, UserProfile.class);
            email = (user == null || user.getEmail() == null) ? device.getAddress() : user.getEmail();
        }
        catch (JsonSyntaxException e)
        {
            email = device.getAddress();
        }

        DeviceIdRequest request = new DeviceIdRequest(
            email, getString(R.string.device_name_aero_tws), device.getAddress());

        DeviceSettingsRequest soundConfig;
        try
        {
            SharedPreferences prefs = this.getSharedPreferences("data", Context.MODE_PRIVATE);
            String configJson = prefs.getString("sound_config", null);
            soundConfig = new Gson().fromJson(configJson, DeviceSettingsRequest.class);
        }
        catch (JsonSyntaxException e)
        {
            soundConfig = null;
        }

        new EqualizerShareTask(this, equalizerShareListener, soundConfig, applyToDevice).execute(new DeviceIdRequest[] { request });
    }

    public final void startRennorio()
    {
        Presenter audioPresenter = ((App) this.getApplication()).createActivityController(this);
        if (audioPresenter == null)
            return;

        // The device plays default gains while rennorio runs. needsDeviceSync makes onResume
        // push the equalizer's current gains back, unless onNewIntent delivers a tailored result
        // first. If no presenter is returned, nothing is changed.
        device.setEqGains(Equalizer.getDefaultGains());
        needsDeviceSync = true;
        audioPresenter.start();
    }

    /**
     * Handles a single-band edit: the current gains are read, the one band is overwritten, and the
     * full array goes through applyGains, which updates the device, redraws, saves the snapshot
     * and raises the save button.
     */
    public final void onBandChanged(int band, byte gain, int presetIndex)
    {
        byte[] gains = equalizer.getCurrentGains();
        gains[band] = gain;

        applyGains(presetIndex, gains);
        device.setEqGains(gains);
        presetDropdownButton.setSelectedTag(presetIndex);
        updateButtonTints();

        equalizer.setPresetIndex(this, presetIndex);
        equalizer.setTailorGains(this, gains);

        DeviceSettingsRequest soundConfig = buildSoundConfig();
        SharedPreferences.Editor editor = this.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putString("sound_config", new Gson().toJson(soundConfig));
        editor.apply();
        setEnabledAlpha(saveEqualizerButton, true);
    }

    /**
     * Main path for any gain change that should be kept: device, dropdown, all ten bars, tints and
     * the equalizer are updated, then a fresh snapshot is stored under "sound_config" for a later
     * upload.
     */
    public final void applyGains(int presetIndex, byte[] gains)
    {
        device.setEqGains(gains);
        presetDropdownButton.setSelectedTag(presetIndex);

        for (int u = 0; u < 10; u++)
            equalizerView.setBandValue(u, gains[u]);

        updateButtonTints();

        equalizer.setPresetIndex(this, presetIndex);
        equalizer.setTailorGains(this, gains);

        // buildSoundConfig reads the equalizer, so the preset index and tailor gains must be set
        // first; swapping the steps would save the previous state.
        DeviceSettingsRequest soundConfig = buildSoundConfig();
        SharedPreferences.Editor editor = this.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.putString("sound_config", new Gson().toJson(soundConfig));
        editor.apply();
        setEnabledAlpha(saveEqualizerButton, true);
    }

    /**
     * The dialog gets this activity as its preset source, the names of custom slots 0 and 1, two
     * rename callbacks, and two select callbacks that each carry the gains to store.
     */
    public final void showCustomPresetDialog(byte[] gains)
    {
        SelectCustomPresetDialog dialog = new SelectCustomPresetDialog();
        dialog.presets = this;
        dialog.preset1Name = equalizer.getCustomName(this, 0);
        dialog.preset2Name = equalizer.getCustomName(this, 1);
        dialog.renameCallback1 = new DevicePrimaryListener(this, 0);
        dialog.renameCallback2 = new DevicePrimaryDialogListener(this, 0);
        dialog.selectCallback1 = new DispatchingCallback(this, 14, gains);
        dialog.selectCallback2 = new MultiDispatchListener(this, 14, gains);
        dialog.show(getSupportFragmentManager(), "SelectCustomPresetDialog");
    }

    /**
     * True only when surround mode has not hidden the buttons group and the view is at full alpha;
     * a view dimmed to 0.4 or a group at 0 gives false. Exact comparison works because both alphas
     * are set to exact values.
     */
    public final boolean isFullyVisible(View v)
    {
        return buttonsGroup.getAlpha() == 1 && v.getAlpha() == 1;
    }

    public final void syncDeviceState()
    {
        // Each property that is still null gets a request queued. A property that is already known
        // is applied to the controls directly. This runs both when a device is bound and when the
        // connection's values were dropped.
        if (device.mode == null)
            device.enqueueWrite(AppUtils.intsToBytes(0, 128, 0));
        else
        {
            gamingModeSwitch.setEnabled(true);
            gamingModeSwitch.setChecked(device.mode);
            // Skips the switch's transition so a value read from the device shows at once.
            gamingModeSwitch.jumpDrawablesToCurrentState();
        }

        if (device.enabled == null)
            device.enqueueWrite(AppUtils.intsToBytes(1, 1, 0));

        if (device.bands == null)
            device.enqueueWrite(AppUtils.intsToBytes(1, 3, 0));
        else
            refreshCustomEqualizer();

        if (device.type == null)
            device.enqueueWrite(AppUtils.intsToBytes(1, 16, 0));
        else
            this.updateSurroundMode();
    }

    /**
     * Each of the five tables holds four entries, so an index shared across them must stay within
     * 0 to 3.
     */
    public static final int[] dotSizes = new int[] { 48, 32, 16, 16 };
    public static final int[] dotSpacings = new int[] { 24, 20, 16, 16 };
    public static final int[] dotColors = new int[] { 66, 66, 66, 66 };
    public static final int[] barWidths = new int[] { 24, 16, 8, 8 };
    public static final String[] aspectRatios = new String[] { "5:4", "5:4", "5:4", "5:3" };

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_primary);

        // Falls back to the default equalizer when nothing is stored, when isValid rejects the
        // stored data, or when the JSON is malformed, so this.equalizer is never null afterwards.
        Equalizer equalizer = null;
        try
        {
            SharedPreferences prefs = this.getSharedPreferences("data", Context.MODE_PRIVATE);
            String equalizerJson = prefs.getString("equalizer", null);
            equalizer = new Gson().fromJson(equalizerJson, Equalizer.class);
            if (equalizer == null || !equalizer.isValid())
                equalizer = Equalizer.createDefault();
        }
        catch (JsonSyntaxException e)
        {
            equalizer = Equalizer.createDefault();
        }

        this.equalizer = equalizer;

        ConstraintLayout rootView = findViewById(R.id.rootView);
        // Created in code and given a generated id because ConstraintSet connections refer to
        // views by id; pinning it to all four parent edges makes it cover the whole screen.
        LeftMenuView controlView = new LeftMenuView(this);
        controlView.setLayoutParams(new ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        controlView.setId(View.generateViewId());
        rootView.addView(controlView);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootView);
        constraintSet.connect(controlView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        constraintSet.connect(controlView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        constraintSet.connect(controlView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        constraintSet.connect(controlView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        constraintSet.applyTo(rootView);

        this.controlView = controlView;
        deviceNameView = findViewById(R.id.deviceNameTextView);
        goSecondaryButton = findViewById(R.id.goSecondaryButton);
        goSecondaryButton.setEnabled(false);

        gamingModeSwitch = findViewById(R.id.gamingModeSwitch);
        gamingModeSwitch.setOnCheckListener(new DevicePrimaryListener(this, 1));
        gamingModeSwitch.setOnTintChangeListener(new DevicePrimaryDialogListener(this, 1));

        surroundIconView = findViewById(R.id.surroundIconImageView);
        surroundIconView.setAlpha(0);
        logoSmallIconView = findViewById(R.id.logoSmallIconImageView);
        logoSmallIconView.setAlpha(0);

        equalizerView = findViewById(R.id.equalizerView);
        // The view takes int limits, so each byte bound is widened element by element; widening
        // keeps the sign, so negative bounds stay negative.
        byte[] minimumGains = Equalizer.BAND_MINIMUM_GAINS;
        int[] minimumValues = new int[minimumGains.length];
        for (int u = 0; u < minimumGains.length; u++)
            minimumValues[u] = minimumGains[u];
        equalizerView.setMinimumValues(minimumValues);
        byte[] maximumGains = Equalizer.BAND_MAXIMUM_GAINS;
        int[] maximumValues = new int[maximumGains.length];
        for (int u = 0; u < maximumGains.length; u++)
            maximumValues[u] = maximumGains[u];
        equalizerView.setMaximumValues(maximumValues);
        equalizerView.setOnChangeListener(new DevicePrimaryListener(this, 2));

        frequencyTitleGroup = findViewById(R.id.equalizerFrequencyTitleGroup);

        presetDropdownButton = findViewById(R.id.equalizerPresetDropdownButton);
        presetDropdownButton.setEqualizer(equalizer);
        presetDropdownButton.setOnClickListener(new DevicePrimaryDialogListener(this, 2));

        buttonsGroup = findViewById(R.id.equalizerButtonsGroup);

        redoRennorioButton = findViewById(R.id.redoRennorioButton);
        redoRennorioButton.setOnClickListener(new DevicePrimaryClickListener(this, 0));
        // All four action buttons start dimmed; updateButtonTints and applyGains raise them once
        // equalizer data is shown.
        setEnabledAlpha(redoRennorioButton, false);

        saveEqualizerButton = findViewById(R.id.saveEqualizerButton);
        saveEqualizerButton.setOnClickListener(new DevicePrimaryButtonListener(this, 0));
        setEnabledAlpha(saveEqualizerButton, false);

        revertToDefaultButton = findViewById(R.id.revertToDefaultButton);
        revertToDefaultButton.setOnClickListener(new DevicePrimaryClickListener(this, 1));
        setEnabledAlpha(revertToDefaultButton, false);

        shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new DevicePrimaryButtonListener(this, 1));
        setEnabledAlpha(shareButton, false);

        bottomDividerView = findViewById(R.id.equalizerBottomDividerView);

        surroundSwitch = findViewById(R.id.surroundSwitch);
        surroundSwitch.setOnChangeListener(new DevicePrimaryListener(this, 3));

        findViewById(R.id.hearThroughGroup).setVisibility(View.GONE);

        // Device-driven controls stay disabled until syncDeviceState or a property callback
        // supplies real values.
        gamingModeSwitch.setEnabled(false);
        equalizerView.setEnabled(false);
        presetDropdownButton.setEnabled(false);
        surroundSwitch.setEnabled(false);

        View contentView = findViewById(R.id.rootView);
        View surroundView = findViewById(R.id.surroundGroup);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new EqualizerLayoutListener(this, surroundView, contentView));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK and a data intent is handled; a "shareCode" extra
        // takes priority, otherwise the "gains" extra is offered as a custom preset.
        if (requestCode != 1 || (resultCode != RESULT_OK) | (data == null))
            return;

        String shareCode = data.getStringExtra("shareCode");
        if (shareCode != null)
            scanShareCode(shareCode);
        else
            showCustomPresetDialog(data.getByteArrayExtra("gains"));
    }

    @Override
    public final void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        byte[] originalGains = intent.getByteArrayExtra("originalGains");
        byte[] updatedGains = intent.getByteArrayExtra("gains");
        // Both extras must be present; a partial intent is ignored and leaves needsDeviceSync set,
        // so onResume still restores the previous gains.
        if (originalGains == null || updatedGains == null)
            return;

        needsDeviceSync = false;
        // The dropdown is set before applyPreset because updateButtonTints inside it reads the
        // dropdown's tag; this order gives the gold tint and raised redo and revert buttons.
        presetDropdownButton.setSelectedTag(PRESET_INDEX_TAILOR);
        equalizer.applyTailorPreset(this, originalGains, updatedGains);
        applyPreset(PRESET_INDEX_TAILOR);
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        // Only a bound session is unregistered and cleared as active; a screen closed before
        // binding skips both.
        if (device != null)
        {
            device.listeners.remove(this);
            new DeviceStore(this).setActiveDevice(null);
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // This restores the device gains after rennorio. The flag is cleared here and in
        // onNewIntent, so the restore runs at most once per rennorio start.
        if (needsDeviceSync && device != null && equalizer != null)
        {
            device.setEqGains(equalizer.getCurrentGains());
            needsDeviceSync = false;
        }

        if (showUpdate)
        {
            showUpdate = false;

            // Check for new firmware version on the server.
            UserProfile user;
            try
            {
                SharedPreferences prefs = this.getSharedPreferences("data", Context.MODE_PRIVATE);
                String json = prefs.getString("user", null);
                user = new Gson().fromJson(json, UserProfile.class);
            }
            catch (JsonSyntaxException e)
            {
                user = null;
            }

            // Needs a parsed user profile, a bound device and version pages 0 and 1; otherwise
            // showUpdate is still consumed and no check runs.
            if (user != null && device != null && device.hasPage(0) && device.hasPage(1))
            {
                String leftVersion = AppUtils.formatVersion(device.pages[0]),
                       rightVersion = AppUtils.formatVersion(device.pages[1]);

                // A check is sent when either page's formatted version differs from the literal
                // "1.3.68"; it is skipped only when both match.
                if (!"1.3.68".equals(leftVersion) || !"1.3.68".equals(rightVersion))
                {
                    firmwareUpdateRunning = true;

                    DeviceVersionRequest request = new DeviceVersionRequest(user.getEmail(),
                        device.getAddress(), device.device.getName(), leftVersion, rightVersion);
                    new FirmwareCheckTask(this, firmwareListener).execute(new DeviceVersionRequest[] { request });
                }
            }
        }
    }

    @Override
    public final void onBackPressed()
    {
        // An open menu is closed first, so a second press is needed to leave the screen.
        if (controlView.expanded)
            controlView.close(true);
        else
            finish();
    }

    /**
     * Runs only once the custom equalizer is reported on and band data is known. Bands that fail
     * isValidBandConfig are overwritten with all ten stored bands and sent; otherwise only gains
     * are compared and resent when any differ. Either way the controls then show the stored
     * equalizer, so the app's copy replaces the device's.
     */
    public final void refreshCustomEqualizer()
    {
        if (device.enabled == null || !device.enabled || device.bands == null)
            return;

        equalizerView.setEnabled(true);
        presetDropdownButton.setEnabled(true);
        if (!Equalizer.isValidBandConfig(device.bands))
        {
            System.arraycopy(equalizer.toBands(), 0, device.bands, 0, 10);
            device.sendEqualizer();
        }
        else
        {
            // Send the stored gains again if the device reports different ones.
            byte[] deviceGains = new byte[10];
            for (int u = 0; u < 10; u++)
                deviceGains[u] = device.bands[u].gain;

            boolean sameGains = true;
            byte[] innerGains = equalizer.getGains();

            for (int u = 0; u < 10; u++)
            {
                if (deviceGains[u] != innerGains[u])
                {
                    sameGains = false;
                    // One differing band is enough to resend all gains, so the scan stops at the
                    // first mismatch.
                    break;
                }
            }

            if (!sameGains)
                device.setEqGains(equalizer.getCurrentGains());
        }

        byte[] gains = equalizer.getGains();
        for (int u = 0; u < 10; u++)
            equalizerView.setBandValue(u, gains[u]);

        presetDropdownButton.setSelectedTag(equalizer.getPresetIndex());
        updateButtonTints();
    }

    /**
     * A null config, from a missing key or malformed JSON, is ignored so no empty upload starts.
     */
    public final void uploadSoundConfig(DeviceSettingsRequest soundConfig)
    {
        if (soundConfig == null)
            return;

        SoundConfigUploadTask task = new SoundConfigUploadTask(this, soundUploadListener);
        task.execute(new DeviceSettingsRequest[] { soundConfig });
    }

    /**
     * Uses the same identity fallback as shareEqualizer; ShareScanTask shows a loading dialog and
     * passes gains or an error id to shareScanListener.
     */
    public final void scanShareCode(String shareCode)
    {
        String email;
        try
        {
            SharedPreferences prefs = this.getSharedPreferences("data", Context.MODE_PRIVATE);
            String json = prefs.getString("user", null);

            UserProfile user = new Gson().fromJson(json, UserProfile.class);
            email = (user == null || user.getEmail() == null) ? device.getAddress() : user.getEmail();
        }
        catch (JsonSyntaxException e)
        {
            email = device.getAddress();
        }

        EqShareRequest request = new EqShareRequest(email,
            AppUtils.getCountryCode(this),
            getString(R.string.device_name_aero_tws),
            device.getAddress(),
            shareCode);

        ShareScanTask task = new ShareScanTask(this, shareScanListener);
        task.execute(new EqShareRequest[] { request });
    }

    /**
     * Unlike applyGains, this neither sets the dropdown nor stores "sound_config"; it uploads a
     * fresh snapshot at once. Callers set the dropdown tag themselves beforehand, as onNewIntent
     * does.
     */
    public final void applyPreset(int tag)
    {
        equalizer.setPresetIndex(this, tag);
        updateButtonTints();

        byte[] gains = equalizer.getCurrentGains();
        device.setEqGains(gains);

        for (int u = 0; u < 10; u++)
            equalizerView.setBandValue(u, gains[u]);

        uploadSoundConfig(buildSoundConfig());
    }

    /**
     * Only alpha changes, not the enabled flag, so clicks still reach a dimmed view;
     * isFullyVisible reads the alpha back to tell the states apart.
     */
    public final void setEnabledAlpha(View v, boolean enabled)
    {
        v.setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    public final void onStart()
    {
        // Each start and stop sends whatever snapshot is stored, so one that no share has cleared
        // is uploaded again.
        super.onStart();
        DeviceSettingsRequest soundConfig;
        try
        {
            SharedPreferences prefs = this.getSharedPreferences("data", Context.MODE_PRIVATE);
            String configJson = prefs.getString("sound_config", null);
            soundConfig = new Gson().fromJson(configJson, DeviceSettingsRequest.class);
        }
        catch (JsonSyntaxException e)
        {
            soundConfig = null;
        }

        uploadSoundConfig(soundConfig);
        AppUtils.checkForUpdate(this);
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        DeviceSettingsRequest soundConfig;
        try
        {
            SharedPreferences prefs = this.getSharedPreferences("data", Context.MODE_PRIVATE);
            String configJson = prefs.getString("sound_config", null);
            soundConfig = new Gson().fromJson(configJson, DeviceSettingsRequest.class);
        }
        catch (JsonSyntaxException e)
        {
            soundConfig = null;
        }

        uploadSoundConfig(soundConfig);
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        // Cleared on every pause, so a check started in onResume counts as running only while the
        // screen stays resumed.
        firmwareUpdateRunning = false;
    }

    public final void updateButtonTints()
    {
        // Example: with the tailor tag selected the equalizer is tinted gold and redo and revert
        // sit at alpha 1; with any other tag it takes the gaming switch's tint and both drop to
        // 0.4. Share is always raised.
        equalizerView.setModeTint(presetDropdownButton.getSelectedTag() == PRESET_INDEX_TAILOR ? getColor(R.color.gold) : gamingModeSwitch.getTint());
        setEnabledAlpha(redoRennorioButton, presetDropdownButton.getSelectedTag() == PRESET_INDEX_TAILOR);
        setEnabledAlpha(revertToDefaultButton, presetDropdownButton.getSelectedTag() == PRESET_INDEX_TAILOR);
        setEnabledAlpha(shareButton, true);
    }

    /**
     * Any non-zero type counts as surround on: both icons appear and the whole equalizer block
     * goes to alpha 0 and is disabled; type 0 reverses all of this.
     */
    public final void updateSurroundMode()
    {
        surroundSwitch.setEnabled(true);
        surroundSwitch.setSelectedIndex((int)(byte)device.type);
        surroundSwitch.jumpDrawablesToCurrentState();
        boolean hasSurround = device.type != 0;
        surroundIconView.setAlpha(hasSurround ? 1f : 0f);
        logoSmallIconView.setAlpha(hasSurround ? 1f : 0f);

        equalizerView.setAlpha(hasSurround ? 0f : 1f);
        frequencyTitleGroup.setAlpha(hasSurround ? 0f : 1f);
        presetDropdownButton.setAlpha(hasSurround ? 0f : 1f);
        buttonsGroup.setAlpha(hasSurround ? 0f : 1f);
        bottomDividerView.setAlpha(hasSurround ? 0f : 1f);

        equalizerView.setEnabled(!hasSurround);
        presetDropdownButton.setEnabled(!hasSurround);
    }

    @Override
    public final void onConnected2()
    {
        controlView.refreshViews();
    }

    @Override
    public final void onStateChanged()
    {
        finish();
    }

    /**
     * Loads one of two alpha animators; setupStartValues takes the view's current alpha as the
     * start, so a fade begins from wherever the view is.
     */
    public final void animateFade(View view, boolean fadeIn)
    {
        Animator fadeAnimator = AnimatorInflater.loadAnimator(this, fadeIn ? R.animator.alpha_to_one : R.animator.alpha_to_zero);
        fadeAnimator.setTarget(view);
        fadeAnimator.setupStartValues();
        fadeAnimator.start();
    }

    /**
     * The menu is refreshed for every property; only the four cases below change the main
     * controls.
     */
    @Override
    public final void onPropertyChanged(BudConnection.BudProperty prop)
    {
        controlView.refreshViews();

        switch (prop)
        {
            case GamingMode:
                gamingModeSwitch.setEnabled(true);
                gamingModeSwitch.setChecked(device.mode);

                gamingModeSwitch.jumpDrawablesToCurrentState();
                break;

            case CustomEqualizerOnOff:
                // When the device reports its custom equalizer off, the local flag is set true and
                // a write is queued, so refreshCustomEqualizer proceeds without waiting for
                // confirmation.
                if (!device.enabled)
                {
                    device.enabled = true;
                    device.enqueueWrite(AppUtils.intsToBytes(129, 1, 1, 1));
                }

                refreshCustomEqualizer();
                break;

            case CustomEqualizer:
                refreshCustomEqualizer();
                break;

            case SurroundLevel:
                updateSurroundMode();
                break;

            default:
                break;
        }
    }

    /**
     * Binds the screen to the service's current session, closing it when there is none.
     * Registration, the active-device record, the showUpdate extra and syncDeviceState all need
     * device set first.
     */
    @Override
    public final void onDisconnected()
    {
        device = this.aeroService == null ? null : this.aeroService.gattSession;
        if (device == null)
        {
            finish();
            return;
        }

        new DeviceStore(this).setActiveDevice(device.getAddressString());

        device.addListener(this);
        showUpdate = getIntent().getBooleanExtra("showUpdate", showUpdate);

        if (showUpdate)
        {
            DeviceSettings.FirmwareInfo info = new DeviceSettings.FirmwareInfo();
            // Stores a next-check time 10 seconds (10000 ms) from now for this address.
            info.setNextCheckTime(System.currentTimeMillis() + 10000L);
            new DeviceStore(this).setDeviceState(device.getAddressString(), info);
        }

        controlView.setDevice(device);
        controlView.setListener(this);

        deviceNameView.setText(getIntent().getStringExtra("name"));
        goSecondaryButton.setEnabled(true);

        syncDeviceState();
    }

    @Override
    public final void onDisconnected2()
    {
        // While the values are read again, all device controls are disabled. syncDeviceState then
        // queues requests for any properties that are still unknown.
        gamingModeSwitch.setEnabled(false);
        equalizerView.setEnabled(false);
        presetDropdownButton.setEnabled(false);
        surroundSwitch.setEnabled(false);

        syncDeviceState();
    }

    @Override
    public final void onUpdated()
    {

    }

    @Override
    public final void onReady()
    {
        finish();
    }
}
