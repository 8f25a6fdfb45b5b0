/*
 * Slide-in side menu that shows the signed-in user, the connected earphones' presence and battery
 * levels, and a firmware-update badge, with buttons for account and device actions. An
 * ObjectAnimator drives expandProgress through EXPAND_PROGRESS, and each step resizes and shifts
 * the menu panel. refreshViews reads the stored user and the device given to setDevice, updates
 * every section, and may start an UpdateCheckTask that reports to refreshCallback. logOut clears
 * stored credentials and hands off to launchActivity, which starts the login screen and posts a
 * follow-up action on the shared handler.
 */
package ui.dialogs;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import bluetooth.BudConnection;
import app.listeners2.ResultHandler;
import app.bud.control.ActionRunnable;
import app.model2.DeviceSettings;
import app.model2.UserProfile;
import app.forge.DismissClickListener;
import app.model.DeviceVersionRequest;
import app.model.FirmwareResponse;
import app.rennorio.internal.DelayedAction;
import app.devices.DeviceStore;
import app.file.AppUtils;
import app.file.ContextAsyncTask;

import com.dorrotia.controlapp.LogInActivity;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.api.ApiClient;

public final class LeftMenuView extends ConstraintLayout {

    /**
     * Typed accessor that lets ObjectAnimator read and write expandProgress through the getter and
     * setter instead of by reflection; set unboxes the Float, so a null value would throw.
     */
    public static final Property EXPAND_PROGRESS = new Property(Float.class, "expandProgress") {
        @Override
        public final Object get(Object object) {
            return ((LeftMenuView) object).getExpandProgress();
        }

        @Override
        public final void set(Object object, Object value) {
            ((LeftMenuView) object).setExpandProgress((Float) value);
        }

    };

    public interface LeftMenuListener {

    }

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the view, which therefore needs a Looper, normally the main thread.
     */
    public final Handler handler = new Handler();
    public final ResultHandler refreshCallback = new ResultHandler(this, 005);

    public int animationDuration;
    public boolean expanded;
    public float expandProgress;
    public ObjectAnimator expandAnimator;
    public LeftMenuListener listener;

    public View backgroundView;
    public View menuView;
    public View userInfoGroup;
    public TextView userPhotoTextView;
    public TextView userNameTextView;
    public TextView userEmailTextView;
    public View deviceInfoGroup;
    public ImageView leftEarphoneImageView;
    public ImageView rightEarphoneImageView;
    public TextView leftBatteryTextView;
    public ImageView leftBatteryImageView;
    public TextView rightBatteryTextView;
    public ImageView rightBatteryImageView;
    public View editMemberDataButton;
    public ImageView updateAvailableImageView;
    public View deleteAccountButton;
    public View logOutButton;
    public TextView logOutTitleTextView;

    /**
     * Its flags, batteryLevels and pages feed refreshViews; null hides the device section and
     * clears the update badge.
     */
    public BudConnection device;
    public boolean updateAvailable;
    public boolean pending;

    public LeftMenuView(Context context) {
        super(context);

        // Inflates straight into this layout, so the findViewById calls below find children of
        // this view; both the dim background and the menu panel start GONE.
        View.inflate(getContext(), R.layout.view_left_menu, this);

        animationDuration = getResources().getInteger(R.integer.animationDuration);

        backgroundView = findViewById(R.id.backgroundView);
        backgroundView.setOnClickListener(new DismissClickListener(1));
        backgroundView.setVisibility(GONE);

        menuView = findViewById(R.id.menuView);
        menuView.setVisibility(GONE);
        findViewById(R.id.closeButton).setOnClickListener(new SettingsClickListener(this, 0));

        userInfoGroup = findViewById(R.id.userInfoGroup);
        userPhotoTextView = findViewById(R.id.userPhotoTextView);
        userNameTextView = findViewById(R.id.userNameTextView);
        userEmailTextView = findViewById(R.id.userEmailTextView);
        deviceInfoGroup = findViewById(R.id.deviceInfoGroup);
        leftEarphoneImageView = findViewById(R.id.leftEarphoneImageView);
        rightEarphoneImageView = findViewById(R.id.rightEarphoneImageView);
        leftBatteryTextView = findViewById(R.id.leftBatteryTextView);
        leftBatteryImageView = findViewById(R.id.leftBatteryImageView);
        rightBatteryTextView = findViewById(R.id.rightBatteryTextView);
        rightBatteryImageView = findViewById(R.id.rightBatteryImageView);
        findViewById(R.id.reselectDeviceButton).setOnClickListener(new SettingsMenuClickListener(this, 0));
        editMemberDataButton = findViewById(R.id.editMemberDataButton);
        editMemberDataButton.setOnClickListener(new SettingsClickListener(this, 1));
        findViewById(R.id.registerDeviceButton).setOnClickListener(new SettingsMenuClickListener(this, 1));
        findViewById(R.id.userManualButton).setOnClickListener(new SettingsClickListener(this, 2));
        findViewById(R.id.softwareUpdateButton).setOnClickListener(new SettingsMenuClickListener(this, 2));
        updateAvailableImageView = findViewById(R.id.updateAvailableImageView);
        deleteAccountButton = findViewById(R.id.deleteAccountButton);
        deleteAccountButton.setOnClickListener(new SettingsClickListener(this, 3));
        logOutButton = findViewById(R.id.logOutButton);
        logOutButton.setOnClickListener(new SettingsMenuClickListener(this, 3));
        logOutTitleTextView = findViewById(R.id.logOutTitleTextView);

        // The first deferred action runs on handler half a second after construction.
        handler.postDelayed(new DelayedAction(8, this), 500L);
    }

    public void setDevice(BudConnection device) {
        this.device = device;
    }

    public float getExpandProgress() {
        return expandProgress;
    }

    public void setExpandProgress(float expandProgress) {
        this.expandProgress = expandProgress;

        // The menu spans 90% of the width and slides in from the left as progress goes to 1.
        final int maxWidth = getWidth() * 9 / 10;
        // Example with a 1000 px wide view: maxWidth is 900; at progress 0 the offset is 900 and
        // rightMargin 1000, pushing the panel off the left edge; at 0.5 rightMargin is 550; at 1
        // it is 100, leaving the panel flush left. Before layout getWidth() is 0, so the panel
        // gets zero width.
        final int offset = (int) (maxWidth * (1 - this.expandProgress));
        final int rightMargin = getWidth() - maxWidth + offset;
        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) menuView.getLayoutParams();
        layoutParams.width = maxWidth;
        layoutParams.rightMargin = rightMargin;
        menuView.setLayoutParams(layoutParams);
    }

    /**
     * Reports the expanded flag instead of View's check that the view and its ancestors are
     * visible.
     */
    @Override
    public final boolean isShown() {
        return expanded;
    }

    public void setListener(LeftMenuListener listener) {
        this.listener = listener;
    }

    public final void close(boolean animate) {
        // Cleared before animating, so isShown reports the menu closed at once and the background
        // is already hidden while the panel slides out.
        expanded = false;
        backgroundView.setVisibility(GONE);

        if (animate) {
            // With a single target value the animator starts from the current expandProgress;
            // auto-cancel stops any earlier animator on the same target and property, so closing
            // interrupts an opening still in progress.
            expandAnimator = ObjectAnimator.ofFloat(this, EXPAND_PROGRESS, 0);
            expandAnimator.setDuration(animationDuration);
            expandAnimator.setAutoCancel(true);
            expandAnimator.start();
        } else {
            setExpandProgress(0);
        }
    }

    public final void launchActivity(Intent intent) {
        getContext().startActivity(intent);

        // Runs the follow-up action after twice the animation duration, for example 600 ms if
        // animationDuration were 300.
        handler.postDelayed(new ActionRunnable(8, this), animationDuration * 2L);
    }

    public final void logOut() {
        // apply updates the in-memory preferences at once and writes the private "data" file in
        // the background.
        final SharedPreferences.Editor editor = getContext().getSharedPreferences("data", Context.MODE_PRIVATE).edit();
        editor.remove("user");
        editor.remove("user_token");
        editor.remove("user_key");
        editor.apply();

        final Intent intent = new Intent(getContext(), LogInActivity.class);
        // NEW_TASK with CLEAR_TASK discards the current task so the login screen becomes its root
        // and Back cannot return to the signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        launchActivity(intent);
    }

    @SuppressLint("SetTextI18n")
    public final void refreshViews() {
        final DeviceStore deviceStore = new DeviceStore(getContext());
        final UserProfile user = deviceStore.loadUser();
        // Signed-in state is judged only by a non-null email; a stored user without one is treated
        // as signed out.
        final String userEmail = (user == null) ? null : user.getEmail();
        // Set only when signed out and a device exists, so a signed-in version request carries the
        // email and no address.
        final String deviceAddress = (userEmail == null && device != null) ? device.getAddress() : null;
        userInfoGroup.setVisibility((userEmail == null) ? GONE : VISIBLE);
        if (userEmail != null) {
            // Takes the first character as the avatar initial; a null or empty name leaves it
            // empty.
            final String name = user.getName();
            userPhotoTextView.setText((name != null && !name.isEmpty()) ? name.substring(0, 1) : null);
            userNameTextView.setText(user.getName());
            userEmailTextView.setText(userEmail);
        }

        deviceInfoGroup.setVisibility((device == null) ? GONE : VISIBLE);
        if (device != null) {
            final boolean[] flags = device.flags;
            // flags[0] and flags[1] mark the left and right earphone as present. batteryLevels
            // holds their battery percentages.
            final boolean leftPresent = flags[0];
            final boolean rightPresent = flags[1];

            final int leftVisibility = leftPresent ? VISIBLE : GONE;
            final int rightVisibility = rightPresent ? VISIBLE : GONE;

            leftEarphoneImageView.setVisibility(leftVisibility);
            rightEarphoneImageView.setVisibility(rightVisibility);
            leftBatteryTextView.setVisibility(leftVisibility);
            leftBatteryImageView.setVisibility(leftVisibility);
            rightBatteryTextView.setVisibility(rightVisibility);
            rightBatteryImageView.setVisibility(rightVisibility);

            // A negative level leaves the previous text and icon in place. Thresholds: 90 and
            // above pick the full icon, 89 down to 30 the half icon, 29 and below the low icon.
            if (leftPresent && device.batteryLevels[0] >= 0) {
                leftBatteryTextView.setText(device.batteryLevels[0] + "%");

                final int resourceId;
                if (device.batteryLevels[0] >= 90) {
                    resourceId = R.drawable.ic_battery_100;
                } else if (device.batteryLevels[0] >= 30) {
                    resourceId = R.drawable.ic_battery_050;
                } else {
                    resourceId = R.drawable.ic_battery_020;
                }

                leftBatteryImageView.setImageResource(resourceId);
            }
            // Same rule as the left side; flags[1] is the rightPresent value read above.
            if (device.flags[1] && device.batteryLevels[1] >= 0) {
                rightBatteryTextView.setText(device.batteryLevels[1] + "%");

                final int resourceId;
                if (device.batteryLevels[1] >= 90) {
                    resourceId = R.drawable.ic_battery_100;
                } else if (device.batteryLevels[1] >= 30) {
                    resourceId = R.drawable.ic_battery_050;
                } else {
                    resourceId = R.drawable.ic_battery_020;
                }

                rightBatteryImageView.setImageResource(resourceId);
            }
        }

        // Account-only controls follow the same email test as the user section.
        editMemberDataButton.setVisibility((userEmail == null) ? GONE : VISIBLE);

        // The update logic needs version pages for both sides; otherwise the badge is cleared and
        // no request is sent.
        if (device != null && device.hasPage(0) && device.hasPage(1)) {
            final String deviceVersionLeft = AppUtils.formatVersion(device.pages[0]);
            // A side counts as current only when its formatted page equals the literal exactly; a
            // null from formatVersion counts as outdated.
            final boolean leftUpToDate = "1.3.68".equals(deviceVersionLeft);
            final String deviceVersionRight = AppUtils.formatVersion(device.pages[1]);
            final boolean rightUpToDate = "1.3.68".equals(deviceVersionRight);

            // Per-device state, keyed by the address string, holds any stored install codes and
            // the next allowed check time.
            final DeviceSettings.FirmwareInfo deviceState = deviceStore.getDeviceState(device.getAddressString());
            final String installFileLeft = deviceState.getCodeLeft();
            final String installFileRight = deviceState.getCodeRight();
            // One stored code is enough to show the badge, even when the other side has none.
            final boolean canReinstalled = installFileLeft != null || installFileRight != null;

            updateAvailable = canReinstalled;
            updateAvailableImageView.setVisibility(updateAvailable ? VISIBLE : INVISIBLE);

            // Ask the server for firmware when a side differs from 1.3.68 and no install code is stored yet.
            if ((!leftUpToDate || !rightUpToDate) && (installFileLeft == null || installFileRight == null)) {
                // The next check time is advanced and saved before the request goes out, so
                // refreshes inside that window send nothing, whether or not this request succeeds.
                if (deviceState.getNextCheckTime() <= System.currentTimeMillis()) {
                    deviceState.scheduleNextCheck();
                    deviceStore.setDeviceState(device.getAddressString(), deviceState);

                    final DeviceVersionRequest deviceVersionRequest = new DeviceVersionRequest(userEmail, deviceAddress, device.device.getName(), deviceVersionLeft, deviceVersionRight);
                    new UpdateCheckTask(getContext(), refreshCallback).execute(new DeviceVersionRequest[]{deviceVersionRequest});
                }
            }
        } else {
            updateAvailable = false;
            updateAvailableImageView.setVisibility(INVISIBLE);
        }

        deleteAccountButton.setVisibility((userEmail == null) ? GONE : VISIBLE);
        // Hidden whenever AppUtils.isJapan returns true, whatever the sign-in state.
        logOutButton.setVisibility(AppUtils.isJapan(getContext()) ? GONE : VISIBLE);
        // The same button serves as log-in when signed out and log-out when signed in.
        logOutTitleTextView.setText((userEmail == null) ? R.string.log_in : R.string.log_out);
    }

    /**
     * Static nested class, so it holds no implicit reference to the menu view; its only link back
     * is the callback given to the constructor.
     */
    public static final class UpdateCheckTask extends ContextAsyncTask {

        public UpdateCheckTask(Context context, ResultHandler callback) {
            super(context, callback);
        }

        @Override
        public final Object doInBackground(Object[] params) {
            // Only the first request is read; refreshViews passes a one-element array.
            final DeviceVersionRequest[] requests = (DeviceVersionRequest[]) params;
            final Context context = getContext2();
            // When getContext2 returns null no network call is made and null goes on to
            // notifyResult.
            if (context == null) { return null; }

            return new ApiClient(new DeviceStore(context)).getFirmware(requests[0]);
        }

        @Override
        public final void onPostExecute(Object result) {
            // The cast accepts null, so the callback gets null when the context was gone or
            // getFirmware returned null.
            notifyResult((FirmwareResponse) result);
        }

    }

}
