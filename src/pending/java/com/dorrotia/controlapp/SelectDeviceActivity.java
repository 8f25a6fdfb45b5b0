/*
 * Shows the devices found by the bound scanning service as a list, with one expandable row per
 * device. Scanning follows the activity lifecycle: onStart or a service or Bluetooth callback
 * starts it after a location-provider check, and onStop ends it. Each device the service holds is
 * wrapped once in a DeviceItem, registered through ApiTransport and appended to the adapter's
 * list. A DeviceItem listens to its AeroDevice, stores name and sidetone changes, posts product
 * info when firmware versions arrive, runs the session setup once connected, and forwards events
 * to optional listeners. DeviceViewHolder draws one DeviceItem and animates the row between a
 * compact disconnected layout and an expanded connected one, using custom Property objects driven
 * by ObjectAnimators.
 */
package com.dorrotia.controlapp;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Property;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrotia.controlapp.aero.AeroService;
import com.dorrotia.controlapp.api.ApiClient;
import com.dorrotia.controlapp.api.model.ProductInfoRequest;
import com.dorrotia.controlapp.api.model.ProductInfoResponse;
import com.dorrotia.controlapp.device.AeroDevice;
import com.dorrotia.controlapp.device.BaseDeviceActivity;
import com.dorrotia.controlapp.storage.ApiTransport;
import com.dorrotia.controlapp.storage.model.DeviceSettings;
import com.dorrotia.controlapp.storage.model.UserInfo;
import com.dorrotia.controlapp.util.ContextAsyncTask;
import com.dorrotia.controlapp.util.ResponseUtil;
import com.dorrotia.controlapp.util.WeakListenerList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectDeviceActivity extends BaseDeviceActivity
{
    /**
     * Assigned only in onCreate, after the banner check. onDeviceFound and onDevicesCleared
     * dereference it directly, so they depend on onCreate having reached that point.
     */
    public DeviceAdapter deviceAdapter;

    // Scanning needs location services; when both providers are off the user is asked to enable them first
    public final void checkLocationAndScan()
    {
        // "location" is the value of Context.LOCATION_SERVICE. If no manager comes back, the
        // provider check is skipped and scanning starts at once.
        LocationManager locationManager = (LocationManager) getSystemService("location");
        if (locationManager == null)
        {
            AeroService service = this.service;
            service.startScan(service.scanCallback);
            return;
        }
        // Scanning is blocked only when both the gps and network providers are off. Either one
        // being on is enough to go ahead.
        boolean gpsEnabled = locationManager.isProviderEnabled("gps");
        boolean networkEnabled = locationManager.isProviderEnabled("network");
        if (!gpsEnabled && !networkEnabled)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.location_service_title);
            builder.setMessage(R.string.location_service_message);
            builder.setPositiveButton(R.string.location_service_yes, new LocationSettingsClickListener(this));
            // A null listener on the negative button just dismisses the dialog, which leaves
            // scanning off.
            builder.setNegativeButton(R.string.location_service_no, null);
            builder.show();
            // Returns without scanning. The next onStart, service connection or Bluetooth state
            // change calls this method again and rechecks the providers.
            return;
        }
        AeroService service = this.service;
        // The same service-owned scanCallback is passed to stopScan in onStop, so each start and
        // stop pair acts on one callback.
        service.startScan(service.scanCallback);
    }

    @Override
    public void onServiceConnected()
    {
        // onStart skips the scan while service is still null. This callback therefore covers the
        // first scan once binding completes.
        checkLocationAndScan();
    }

    @Override
    public void onDeviceFound(AeroDevice foundDevice)
    {
        // Walks the service's whole device list rather than only the reported device. Any device
        // not yet shown gets added, so devices reported before this ran are also picked up.
        for (AeroDevice device : service.devices)
        {
            boolean listed = false;
            // Membership is tested by reference identity against each DeviceItem's device. This
            // keeps one row per AeroDevice object, at a cost of one linear scan per service
            // device.
            for (int i = 0; i < this.deviceAdapter.getItemCount(); i++)
            {
                DeviceAdapter adapter = this.deviceAdapter;
                if (adapter.devices.get(i) != null && adapter.devices.get(i).device == device)
                {
                    listed = true;
                    break;
                }
            }
            if (!listed)
            {
                // Registration runs only when a new row is created, so it runs once per device
                // object added to the list.
                new ApiTransport(this).registerDevice(device.getAddress(), null);
                DeviceAdapter adapter = this.deviceAdapter;
                DeviceItem item = new DeviceItem(device, this);
                adapter.devices.add(item);
                // Rebinds the whole list rather than one inserted position.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBluetoothStateChanged()
    {
        BluetoothAdapter bluetoothAdapter = service.bluetoothAdapter;
        // Rescans only when the adapter exists and is enabled and the activity is at least
        // STARTED. This matches onStop stopping the scan, so a stopped activity does not restart
        // it.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
        {
            checkLocationAndScan();
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_select_device);
        // Gate on first launch: reads the "data" preferences in mode 0 (MODE_PRIVATE). When the
        // flag is false or absent, the banner activity opens and this one finishes before the list
        // or deviceAdapter is set up.
        if (!getSharedPreferences("data", 0).getBoolean("v13_banner_visited", false))
        {
            startActivity(new Intent(this, V13BannerActivity.class));
            finish();
            return;
        }
        RecyclerView view = (RecyclerView) findViewById(R.id.deviceListView);
        view.setLayoutManager(new LinearLayoutManager(this));
        view.setAdapter(deviceAdapter = new DeviceAdapter());
        // The click listener gets the activity itself; what it does lies in
        // NewDeviceClickListener.
        findViewById(R.id.newDeviceButton).setOnClickListener(new NewDeviceClickListener(this));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ResponseUtil.prepareActivity(this);
        // Before binding completes, service is null. In that case the scan is left to
        // onServiceConnected.
        if (service != null)
        {
            checkLocationAndScan();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        AeroService service = this.service;
        if (service != null)
        {
            // Stops the scan whenever the activity leaves the screen, pairing with the start in
            // onStart.
            service.stopScan(service.scanCallback);
        }
    }

    @Override
    public void onDevicesCleared()
    {
        // Drops every DeviceItem from the list. Later onDeviceFound calls rebuild rows from the
        // service's device list.
        DeviceAdapter adapter = this.deviceAdapter;
        adapter.devices.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds one row's views and the animated values. The Property constants let ObjectAnimator
     * drive layout-param fields and colours, which have no plain setter on the views.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder implements DeviceRefresher.RefreshListener
    {
        /**
         * Each layout Property reads the field from the current ConstraintLayout params and writes
         * it back through setLayoutParams. Writing back is what requests a new layout pass, so
         * changing the params object alone would not move the view.
         */
        public static final Property<DeviceViewHolder, Integer> FRAME_HEIGHT = new Property<DeviceViewHolder, Integer>(Integer.class, "frameHeight")
        {
            @Override
            public Integer get(DeviceViewHolder holder)
            {
                return ((ConstraintLayout.LayoutParams) holder.frameImageView.getLayoutParams()).height;
            }

            @Override
            public void set(DeviceViewHolder holder, Integer value)
            {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.frameImageView.getLayoutParams();
                layoutParams.height = value;
                holder.frameImageView.setLayoutParams(layoutParams);
            }
        };
        /**
         * Reads the cached stateColor field instead of the views. When an animator has only an end
         * value, ObjectAnimator takes its start from get, so the first animation starts from the
         * int default 0. The setter tints the icon and colours the text together.
         */
        public static final Property<DeviceViewHolder, Integer> STATE_COLOR = new Property<DeviceViewHolder, Integer>(Integer.class, "stateColor")
        {
            @Override
            public Integer get(DeviceViewHolder holder)
            {
                return holder.stateColor;
            }

            @Override
            public void set(DeviceViewHolder holder, Integer value)
            {
                holder.stateColor = value;
                holder.stateImageView.setColorFilter(value);
                holder.stateTextView.setTextColor(value);
            }
        };
        /**
         * get reports only the width, while set writes width and height together. This keeps the
         * state icon square, so the width stands for both.
         */
        public static final Property<DeviceViewHolder, Integer> STATE_IMAGE_SIZE = new Property<DeviceViewHolder, Integer>(Integer.class, "stateImageSize")
        {
            @Override
            public Integer get(DeviceViewHolder holder)
            {
                return ((ConstraintLayout.LayoutParams) holder.stateImageView.getLayoutParams()).width;
            }

            @Override
            public void set(DeviceViewHolder holder, Integer value)
            {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.stateImageView.getLayoutParams();
                layoutParams.width = value;
                layoutParams.height = value;
                holder.stateImageView.setLayoutParams(layoutParams);
            }
        };
        /**
         * Moves the state icon horizontally through its left margin.
         */
        public static final Property<DeviceViewHolder, Integer> STATE_IMAGE_LEFT = new Property<DeviceViewHolder, Integer>(Integer.class, "stateImageLeft")
        {
            @Override
            public Integer get(DeviceViewHolder holder)
            {
                return ((ConstraintLayout.LayoutParams) holder.stateImageView.getLayoutParams()).leftMargin;
            }

            @Override
            public void set(DeviceViewHolder holder, Integer value)
            {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.stateImageView.getLayoutParams();
                layoutParams.leftMargin = value;
                holder.stateImageView.setLayoutParams(layoutParams);
            }
        };
        /**
         * Moves the state icon vertically through its top margin.
         */
        public static final Property<DeviceViewHolder, Integer> STATE_IMAGE_TOP = new Property<DeviceViewHolder, Integer>(Integer.class, "stateImageTop")
        {
            @Override
            public Integer get(DeviceViewHolder holder)
            {
                return ((ConstraintLayout.LayoutParams) holder.stateImageView.getLayoutParams()).topMargin;
            }

            @Override
            public void set(DeviceViewHolder holder, Integer value)
            {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.stateImageView.getLayoutParams();
                layoutParams.topMargin = value;
                holder.stateImageView.setLayoutParams(layoutParams);
            }
        };
        /**
         * Shifts the state text through its left margin.
         */
        public static final Property<DeviceViewHolder, Integer> STATE_TEXT_LEFT = new Property<DeviceViewHolder, Integer>(Integer.class, "stateTextLeft")
        {
            @Override
            public Integer get(DeviceViewHolder holder)
            {
                return ((ConstraintLayout.LayoutParams) holder.stateTextView.getLayoutParams()).leftMargin;
            }

            @Override
            public void set(DeviceViewHolder holder, Integer value)
            {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.stateTextView.getLayoutParams();
                layoutParams.leftMargin = value;
                holder.stateTextView.setLayoutParams(layoutParams);
            }
        };
        /**
         * Shifts the name text through its left margin.
         */
        public static final Property<DeviceViewHolder, Integer> NAME_LEFT = new Property<DeviceViewHolder, Integer>(Integer.class, "nameLeft")
        {
            @Override
            public Integer get(DeviceViewHolder holder)
            {
                return ((ConstraintLayout.LayoutParams) holder.nameTextView.getLayoutParams()).leftMargin;
            }

            @Override
            public void set(DeviceViewHolder holder, Integer value)
            {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.nameTextView.getLayoutParams();
                layoutParams.leftMargin = value;
                holder.nameTextView.setLayoutParams(layoutParams);
            }
        };
        /**
         * Same cached-value pattern as STATE_COLOR: get returns nameColor, and set stores the
         * value and recolours the name text.
         */
        public static final Property<DeviceViewHolder, Integer> NAME_COLOR = new Property<DeviceViewHolder, Integer>(Integer.class, "nameColor")
        {
            @Override
            public Integer get(DeviceViewHolder holder)
            {
                return holder.nameColor;
            }

            @Override
            public void set(DeviceViewHolder holder, Integer value)
            {
                holder.nameColor = value;
                holder.nameTextView.setTextColor(value);
            }
        };
        /**
         * Both earphone images share one width. get reads the left image only, which is valid
         * because set always writes the same value to both.
         */
        public static final Property<DeviceViewHolder, Integer> EARPHONE_WIDTH = new Property<DeviceViewHolder, Integer>(Integer.class, "earphoneWidth")
        {
            @Override
            public Integer get(DeviceViewHolder holder)
            {
                return ((ConstraintLayout.LayoutParams) holder.leftEarphoneImageView.getLayoutParams()).width;
            }

            @Override
            public void set(DeviceViewHolder holder, Integer value)
            {
                ConstraintLayout.LayoutParams leftLayoutParams = (ConstraintLayout.LayoutParams) holder.leftEarphoneImageView.getLayoutParams();
                leftLayoutParams.width = value;
                holder.leftEarphoneImageView.setLayoutParams(leftLayoutParams);
                ConstraintLayout.LayoutParams rightLayoutParams = (ConstraintLayout.LayoutParams) holder.rightEarphoneImageView.getLayoutParams();
                rightLayoutParams.width = value;
                holder.rightEarphoneImageView.setLayoutParams(rightLayoutParams);
            }
        };
        /**
         * Shared height for both earphone images, read from the left one just as for the width.
         */
        public static final Property<DeviceViewHolder, Integer> EARPHONE_HEIGHT = new Property<DeviceViewHolder, Integer>(Integer.class, "earphoneHeight")
        {
            @Override
            public Integer get(DeviceViewHolder holder)
            {
                return ((ConstraintLayout.LayoutParams) holder.leftEarphoneImageView.getLayoutParams()).height;
            }

            @Override
            public void set(DeviceViewHolder holder, Integer value)
            {
                ConstraintLayout.LayoutParams leftLayoutParams = (ConstraintLayout.LayoutParams) holder.leftEarphoneImageView.getLayoutParams();
                leftLayoutParams.height = value;
                holder.leftEarphoneImageView.setLayoutParams(leftLayoutParams);
                ConstraintLayout.LayoutParams rightLayoutParams = (ConstraintLayout.LayoutParams) holder.rightEarphoneImageView.getLayoutParams();
                rightLayoutParams.height = value;
                holder.rightEarphoneImageView.setLayoutParams(rightLayoutParams);
            }
        };
        /**
         * The two earphones have separate left margins, so they can be placed apart. See
         * RIGHT_EARPHONE_LEFT.
         */
        public static final Property<DeviceViewHolder, Integer> LEFT_EARPHONE_LEFT = new Property<DeviceViewHolder, Integer>(Integer.class, "leftEarphoneLeft")
        {
            @Override
            public Integer get(DeviceViewHolder holder)
            {
                return ((ConstraintLayout.LayoutParams) holder.leftEarphoneImageView.getLayoutParams()).leftMargin;
            }

            @Override
            public void set(DeviceViewHolder holder, Integer value)
            {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.leftEarphoneImageView.getLayoutParams();
                layoutParams.leftMargin = value;
                holder.leftEarphoneImageView.setLayoutParams(layoutParams);
            }
        };
        public static final Property<DeviceViewHolder, Integer> RIGHT_EARPHONE_LEFT = new Property<DeviceViewHolder, Integer>(Integer.class, "rightEarphoneLeft")
        {
            @Override
            public Integer get(DeviceViewHolder holder)
            {
                return ((ConstraintLayout.LayoutParams) holder.rightEarphoneImageView.getLayoutParams()).leftMargin;
            }

            @Override
            public void set(DeviceViewHolder holder, Integer value)
            {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.rightEarphoneImageView.getLayoutParams();
                layoutParams.leftMargin = value;
                holder.rightEarphoneImageView.setLayoutParams(layoutParams);
            }
        };
        /**
         * One shared top margin, written to both earphone images.
         */
        public static final Property<DeviceViewHolder, Integer> EARPHONE_TOP = new Property<DeviceViewHolder, Integer>(Integer.class, "earphoneTop")
        {
            @Override
            public Integer get(DeviceViewHolder holder)
            {
                return ((ConstraintLayout.LayoutParams) holder.leftEarphoneImageView.getLayoutParams()).topMargin;
            }

            @Override
            public void set(DeviceViewHolder holder, Integer value)
            {
                ConstraintLayout.LayoutParams leftLayoutParams = (ConstraintLayout.LayoutParams) holder.leftEarphoneImageView.getLayoutParams();
                leftLayoutParams.topMargin = value;
                holder.leftEarphoneImageView.setLayoutParams(leftLayoutParams);
                ConstraintLayout.LayoutParams rightLayoutParams = (ConstraintLayout.LayoutParams) holder.rightEarphoneImageView.getLayoutParams();
                rightLayoutParams.topMargin = value;
                holder.rightEarphoneImageView.setLayoutParams(rightLayoutParams);
            }
        };

        /**
         * Refresher shared by the adapter's rows, passed in at construction.
         */
        public final DeviceRefresher owner;
        public DeviceItem deviceItem;
        /**
         * Set outside this class. animateState consumes it once the device reports connected: it
         * clears it, sets connectingNow and schedules ConnectPendingTask.
         */
        public boolean connectPending;
        public boolean connectingNow;
        /**
         * new Handler() binds to the Looper of the thread that builds the holder, so posted tasks
         * run on that thread.
         */
        public final Handler handler = new Handler();
        public UpdateCallback updateCallback;

        public final View rootView;
        public final ImageView frameImageView;
        public final ImageView stateImageView;
        public final TextView stateTextView;
        public final TextView nameTextView;
        public final ImageButton editNameButton;
        public final ImageView leftEarphoneImageView;
        public final ImageView rightEarphoneImageView;
        public final TextView leftBatteryTextView;
        public final ImageView leftBatteryImageView;
        public final TextView rightBatteryTextView;
        public final ImageView rightBatteryImageView;
        public final View connectButton;

        /**
         * Kept in fields after each start. startVisibilityAnimations replaces all seven on every
         * call.
         */
        public Animator nameFadeAnimator;
        public Animator leftEarphoneFade;
        public Animator rightEarphoneFade;
        public Animator leftBatteryImageFade;
        public Animator leftBatteryTextFade;
        public Animator rightBatteryImageFade;
        public Animator rightBatteryTextFade;

        /**
         * Backing value for STATE_COLOR, since a colour filter cannot be read back from the view.
         */
        public int stateColor;
        public AnimatorSet stateAnimatorSet;
        /**
         * Backing value for NAME_COLOR.
         */
        public int nameColor;
        public Animator fadeNameAnimator;

        public DeviceViewHolder(View itemView, DeviceRefresher owner)
        {
            super(itemView);

            this.owner = owner;

            rootView = itemView.findViewById(R.id.rootView);
            frameImageView = itemView.findViewById(R.id.frameImageView);
            stateImageView = itemView.findViewById(R.id.stateImageView);
            stateTextView = itemView.findViewById(R.id.stateTextView);
            nameTextView = itemView.findViewById(R.id.nameTextView);
            editNameButton = itemView.findViewById(R.id.editNameButton);
            leftEarphoneImageView = itemView.findViewById(R.id.leftEarphoneImageView);
            rightEarphoneImageView = itemView.findViewById(R.id.rightEarphoneImageView);
            leftBatteryTextView = itemView.findViewById(R.id.leftBatteryTextView);
            leftBatteryImageView = itemView.findViewById(R.id.leftBatteryImageView);
            rightBatteryTextView = itemView.findViewById(R.id.rightBatteryTextView);
            rightBatteryImageView = itemView.findViewById(R.id.rightBatteryImageView);
            connectButton = itemView.findViewById(R.id.connectButton);

            // Every listener gets this holder, so it can reach deviceItem and the row's views when
            // clicked.
            frameImageView.setOnClickListener(new FrameClickListener(this));
            editNameButton.setOnClickListener(new EditNameClickListener(this));
            connectButton.setOnClickListener(new ConnectClickListener(this));
        }

        public final Animator fadeView(View view, boolean on)
        {
            // Picks the fade-in or fade-out animator resource. setupStartValues then records the
            // target's current values before start, so the fade begins from the view's present
            // state.
            Animator animator = AnimatorInflater.loadAnimator(rootView.getContext(),
                    on ? R.animator.alpha_to_one : R.animator.alpha_to_zero);
            animator.setTarget(view);
            animator.setupStartValues();
            animator.start();
            return animator;
        }

        public final void startVisibilityAnimations()
        {
            // Channel 0 drives the left-side views and channel 1 the right. The edit button shows
            // when either side has info. Battery views need info plus a level of 0 or more: a left
            // side with info but level -1 fades its earphone image in and its battery icon and
            // text out.
            boolean leftHasInfo = deviceItem.hasBatteryInfo(0);
            boolean rightHasInfo = deviceItem.hasBatteryInfo(1);
            boolean leftHasLevel = leftHasInfo && deviceItem.getBatteryLevel(0) >= 0;
            boolean rightHasLevel = rightHasInfo && deviceItem.getBatteryLevel(1) >= 0;
            nameFadeAnimator = fadeView(editNameButton, leftHasInfo || rightHasInfo);
            leftEarphoneFade = fadeView(leftEarphoneImageView, leftHasInfo);
            rightEarphoneFade = fadeView(rightEarphoneImageView, rightHasInfo);
            leftBatteryImageFade = fadeView(leftBatteryImageView, leftHasLevel);
            leftBatteryTextFade = fadeView(leftBatteryTextView, leftHasLevel);
            rightBatteryImageFade = fadeView(rightBatteryImageView, rightHasLevel);
            rightBatteryTextFade = fadeView(rightBatteryTextView, rightHasLevel);
        }

        @SuppressLint("SetTextI18n")
        public final void bindStatus()
        {
            // The name comes from device.name if that is non-null. Otherwise it is the stored
            // DeviceSettings name, looked up by the address that getDeviceName returns. Failing
            // both, it is the name the Bluetooth device reports.
            stateTextView.setText(deviceItem.getStateText());
            String deviceName = deviceItem.device.name;
            if (deviceName == null)
            {
                ApiTransport transport = new ApiTransport(rootView.getContext());
                deviceName = deviceItem.getDeviceName();
                Map<String, DeviceSettings> deviceTable = transport.loadDeviceSettings();
                DeviceSettings deviceInfo = deviceTable.get(deviceName);
                if (deviceInfo == null)
                    deviceName = null;
                else
                    deviceName = deviceInfo.getName();
                if (deviceName == null)
                    deviceName = deviceItem.device.bluetoothDevice.getName();
            }
            nameTextView.setText(deviceName);

            // Icon thresholds: 90 and above gives ic_battery_100, 30 to 89 gives ic_battery_050,
            // and 0 to 29 gives ic_battery_020. For example, 45 shows "45%" with ic_battery_050. A
            // negative level leaves the old text and icon in place, and the fade below hides them.
            if (deviceItem.hasBatteryInfo(0))
            {
                int batteryLevel = deviceItem.getBatteryLevel(0);
                if (batteryLevel >= 0)
                {
                    leftBatteryTextView.setText(deviceItem.getBatteryLevel(0) + "%");
                    int batteryImage = R.drawable.ic_battery_020;
                    if (batteryLevel >= 90)
                        batteryImage = R.drawable.ic_battery_100;
                    else if (batteryLevel >= 30)
                        batteryImage = R.drawable.ic_battery_050;
                    leftBatteryImageView.setImageResource(batteryImage);
                }
            }
            if (deviceItem.hasBatteryInfo(1))
            {
                int batteryLevel = deviceItem.getBatteryLevel(1);
                if (batteryLevel >= 0)
                {
                    rightBatteryTextView.setText(deviceItem.getBatteryLevel(1) + "%");
                    int batteryImage = R.drawable.ic_battery_020;
                    if (batteryLevel >= 90)
                        batteryImage = R.drawable.ic_battery_100;
                    else if (batteryLevel >= 30)
                        batteryImage = R.drawable.ic_battery_050;
                    rightBatteryImageView.setImageResource(batteryImage);
                }
            }
            // Fades run after the new values are set, so each view's visibility matches the data
            // just bound.
            startVisibilityAnimations();
        }

        public final void animateState()
        {
            stateTextView.setText(deviceItem.getStateText());
            // When connected, the connect button hides and any pending connect request is consumed
            // exactly once. It moves to connectingNow, and ConnectPendingTask runs 500 ms later.
            if (deviceItem.isConnected())
            {
                connectButton.setVisibility(View.INVISIBLE);
                if (connectPending)
                {
                    connectPending = false;
                    connectingNow = true;
                    handler.postDelayed(new ConnectPendingTask(this), 500L);
                }
            } else
            {
                connectButton.setVisibility(View.VISIBLE);
            }
            // Renaming is offered only while the device is connected.
            editNameButton.setEnabled(deviceItem.isConnected());

            DisplayMetrics displayMetrics = rootView.getResources().getDisplayMetrics();

            // getColor with a Theme argument needs API 23 or higher; null means no theme is
            // applied.
            int goldColor = rootView.getResources().getColor(R.color.gold, null);
            // All thirteen animators play together, each given only its target, so the start comes
            // from the Property getters. Going from disconnected to connected, for example, grows
            // the frame from 72dp to 164dp and the earphone images from 0x0 to 48x71dp, and moves
            // the state icon from a 20dp to a 10dp left margin.
            stateAnimatorSet = new AnimatorSet();
            stateAnimatorSet.playTogether(
                    ObjectAnimator.ofInt(this, FRAME_HEIGHT, ResponseUtil.dpToPx(displayMetrics, deviceItem.isConnected() ? 164 : 72)),
                    ObjectAnimator.ofArgb(this, STATE_COLOR, deviceItem.isConnected() ? goldColor : Color.argb(255, 134, 134, 134)),
                    ObjectAnimator.ofInt(this, STATE_IMAGE_SIZE, ResponseUtil.dpToPx(displayMetrics, deviceItem.isConnected() ? 15 : 10)),
                    ObjectAnimator.ofInt(this, STATE_IMAGE_LEFT, ResponseUtil.dpToPx(displayMetrics, deviceItem.isConnected() ? 10 : 20)),
                    ObjectAnimator.ofInt(this, STATE_IMAGE_TOP, ResponseUtil.dpToPx(displayMetrics, deviceItem.isConnected() ? 26 : 40)),
                    ObjectAnimator.ofInt(this, STATE_TEXT_LEFT, ResponseUtil.dpToPx(displayMetrics, deviceItem.isConnected() ? 6 : 3)),
                    ObjectAnimator.ofInt(this, NAME_LEFT, ResponseUtil.dpToPx(displayMetrics, deviceItem.isConnected() ? 20 : 10)),
                    ObjectAnimator.ofArgb(this, NAME_COLOR, deviceItem.isConnected() ? Color.argb(153, 255, 255, 255) : Color.WHITE),
                    ObjectAnimator.ofInt(this, EARPHONE_WIDTH, ResponseUtil.dpToPx(displayMetrics, deviceItem.isConnected() ? 48 : 0)),
                    ObjectAnimator.ofInt(this, EARPHONE_HEIGHT, ResponseUtil.dpToPx(displayMetrics, deviceItem.isConnected() ? 71 : 0)),
                    ObjectAnimator.ofInt(this, LEFT_EARPHONE_LEFT, ResponseUtil.dpToPx(displayMetrics, deviceItem.isConnected() ? 77 : 101)),
                    ObjectAnimator.ofInt(this, RIGHT_EARPHONE_LEFT, ResponseUtil.dpToPx(displayMetrics, deviceItem.isConnected() ? 134 : 158)),
                    ObjectAnimator.ofInt(this, EARPHONE_TOP, ResponseUtil.dpToPx(displayMetrics, deviceItem.isConnected() ? 55 : 0)));

            // One shared duration from a resource. setupStartValues captures the current values,
            // so a transition interrupted mid-way carries on from where the views are.
            stateAnimatorSet.setDuration(rootView.getResources().getInteger(R.integer.animationDuration));
            stateAnimatorSet.setupStartValues();
            stateAnimatorSet.start();
            // Battery and name visibility are refreshed along with the layout change.
            startVisibilityAnimations();
        }

        public interface UpdateCallback
        {
        }
    }

    /**
     * The devices list is the only source of rows; getItemCount returns its size, so every add or
     * clear must be followed by a notify call.
     */
    public static class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder>
    {
        public final List<DeviceItem> devices = new ArrayList<>();
        /**
         * One refresher per adapter. Creating it schedules its first task straight away.
         */
        public final DeviceRefresher refresher = new DeviceRefresher();

        @Override
        public int getItemCount()
        {
            return devices.size();
        }

    }

    public static class DeviceRefresher
    {
        /**
         * Flag for whether a refresh is in progress.
         */
        public boolean refreshing;
        public final Handler handler = new Handler();
        /**
         * Listeners are held weakly, so view holders can be collected without unregistering.
         */
        public final WeakListenerList<DeviceRefresher.RefreshListener> listeners = new WeakListenerList<>();

        public DeviceRefresher()
        {
            // The first DeviceRefreshTask runs 500 ms after construction, on the Looper of the
            // thread that built the refresher.
            handler.postDelayed(new DeviceRefreshTask(this), 500L);
        }

        public interface RefreshListener
        {
        }
    }

    /**
     * Wraps one AeroDevice for the list. It turns device events into stored settings, server
     * requests and calls to whichever listener slots are set.
     */
    public static class DeviceItem implements AeroDevice.Listener
    {
        public final Context context;
        public final AeroDevice device;
        public StatusListener statusListener;
        public BatteryListener batteryListener;
        public DisplayListener displayListener;
        public boolean connecting;

        public DeviceItem(AeroDevice device, Context context)
        {
            this.device = device;
            this.context = context;
            // Registers itself on the device through a WeakReference, so the device does not keep
            // the item alive; the adapter list holds the strong reference.
            device.listeners.references.add(new WeakReference<>(this));
        }

        /**
         * channel indexes batteryLevels directly. The callers shown pass 0 for left and 1 for
         * right.
         */
        public int getBatteryLevel(int channel)
        {
            return this.device.batteryLevels[channel];
        }

        @Override
        public void onPropertyChanged(AeroDevice.Event eventType)
        {
            // The name is stored under the device address. getOrCreate adds an entry when none
            // exists, and the whole map is saved back.
            if (eventType == AeroDevice.Event.DisplayName)
            {
                ApiTransport transport = new ApiTransport(this.context);
                String address = this.device.getAddress();
                String name = this.device.name;
                Map<String, DeviceSettings> settings = transport.loadDeviceSettings();
                DeviceSettings.getOrCreate(settings, address).setName(name);
                transport.saveDeviceSettings(settings);
            }

            if (eventType == AeroDevice.Event.FirmwareVersions)
            {
                Context context = this.context;
                UserInfo user = null;
                try
                {
                    // A missing "user" string makes Gson return null, and malformed JSON is
                    // caught. Either way user stays null, and the nick falls back to the device
                    // id.
                    String s = context.getSharedPreferences("data", 0).getString("user", null);
                    user = new Gson().fromJson(s, UserInfo.class);
                } catch (JsonSyntaxException ignored)
                {
                }

                String deviceNick = user != null && user.getUserId() != null ? user.getUserId() : this.device.getDeviceId();
                String appsrac = ResponseUtil.getAppVersion(this.context);
                String deviceName = context.getString(R.string.device_name_aero_tws);
                String deviceId = this.device.getDeviceId();
                // Only sides that report a firmware version get a formatted value; the other field
                // keeps its default.
                ProductInfoRequest.FirmwareInfo deviceFirmwareInfo = new ProductInfoRequest.FirmwareInfo();
                if (this.device.hasFirmwareVersion(0))
                {
                    deviceFirmwareInfo.left = ResponseUtil.formatVersion(this.device.firmwareVersions[0]);
                }

                if (this.device.hasFirmwareVersion(1))
                {
                    deviceFirmwareInfo.right = ResponseUtil.formatVersion(this.device.firmwareVersions[1]);
                }

                ProductInfoRequest request = new ProductInfoRequest(deviceNick, appsrac, deviceName, deviceId, deviceFirmwareInfo);
                ProductInfoTask productInfoTask = new ProductInfoTask(this.context);
                // Runs the request on the AsyncTask's background thread, off the main thread.
                productInfoTask.execute(new ProductInfoRequest[]{request});
            }

            if (eventType == AeroDevice.Event.SidetoneOnOff)
            {
                ApiTransport transport = new ApiTransport(this.context);
                // The current sidetone state is stored per address. connectDevice reads it back on
                // the next connection.
                transport.saveSidetone(this.device.getAddress(), this.device.sidetoneEnabled);
            }

            // Runs for every event type, including the three handled above, so the display
            // listener sees all property changes.
            DisplayListener listener = this.displayListener;
            if (listener != null)
            {
                listener.onDisplayChanged();
            }
        }

        @Override
        public void onBatteryStatusChanged()
        {
            // Notifies the status listener first, then asks a connected device to refresh.
            StatusListener listener = this.statusListener;
            if (listener != null)
            {
                listener.onStatusChanged();
            }
            if (this.device.isConnected())
            {
                this.device.refresh();
            }
        }

        /**
         * Returns the Bluetooth address, which is the key used in the DeviceSettings map.
         */
        public String getDeviceName()
        {
            return this.device.getAddress();
        }

        public String getStateText()
        {
            // Maps 0 to disconnected, 1 to connecting, 2 to connected and 3 to disconnecting; any
            // other value gives null. For example, state 2 returns the R.string.connected text.
            int dState = this.device.connectionState;
            AeroDevice device = this.device;
            return dState != 0 ? (dState != 1 ? (dState != 2 ? (dState != 3 ? null : device.context.getResources().getString(R.string.disconnecting)) : device.context.getResources().getString(R.string.connected)) : device.context.getResources().getString(R.string.connecting)) : device.context.getResources().getString(R.string.disconnected);
        }

        public boolean hasBatteryInfo(int channel)
        {
            return this.device.batteryPresent[channel];
        }

        public boolean isConnected()
        {
            return this.device.isConnected();
        }

        /**
         * Starts a session and sends two fixed commands, then refreshes. After that it applies the
         * stored sidetone preference for this address, or sends a different fixed command when
         * none is stored. Both onInitialized and each state change that ends connected call this,
         * so it can run more than once per connection.
         */
        public final void connectDevice()
        {
            this.device.startSession();
            this.device.sendCommand(ResponseUtil.buildCommand(0, 2, 0));
            this.device.sendCommand(ResponseUtil.buildCommand(0, 1, 0));
            this.device.refresh();
            ApiTransport transport = new ApiTransport(this.context);
            String deviceName = this.device.getAddress();
            Map<String, DeviceSettings> deviceTable = transport.loadDeviceSettings();
            DeviceSettings deviceInfo = deviceTable.get(deviceName);
            // deviceInfo is null when the address has no stored settings, and getSidetone may also
            // be null. Both cases take the first branch.
            Boolean test = deviceInfo == null ? null : deviceInfo.getSidetone();
            if (test == null)
            {
                this.device.sendCommand(ResponseUtil.buildCommand(1, 64, 0));
            } else
            {
                this.device.setSidetone(test);
            }
        }

        @Override
        public void onInitialized()
        {
            this.connectDevice();
        }

        @Override
        public void onConnectionStateChanged()
        {
            if (this.device.isConnected())
            {
                this.connectDevice();
            }

            // Notifies the battery listener on every connection state change, connected or not.
            BatteryListener listener = this.batteryListener;
            if (listener != null)
            {
                listener.onBatteryChanged();
            }
        }

        @Override
        public void onReleased()
        {
        }

        /**
         * A background task that posts product info for one request, using the context held by
         * ContextAsyncTask.
         */
        public static class ProductInfoTask extends ContextAsyncTask
        {
            public ProductInfoTask(Context context)
            {
                super(context, null);
            }

            @Override
            public Object doInBackground(Object[] params)
            {
                ProductInfoRequest[] products = (ProductInfoRequest[]) params;
                Context context = getContext();
                // getContext can return null, and then no request is made. The task returns null
                // in all cases.
                if (context != null)
                {
                    ProductInfoRequest product = products[0];
                    ApiClient client = new ApiClient(new ApiTransport(context));
                    // The true flag and the endpoint name are passed as given to
                    // ApiClient.request.
                    ProductInfoResponse response = client.request(ProductInfoResponse.class, "app_product_info_V1_3", product, true);
                }
                return null;
            }
        }

        /**
         * Called from onPropertyChanged.
         */
        public interface DisplayListener
        {
            void onDisplayChanged();
        }

        /**
         * Called from onBatteryStatusChanged.
         */
        public interface StatusListener
        {
            void onStatusChanged();
        }

        /**
         * Called from onConnectionStateChanged.
         */
        public interface BatteryListener
        {
            void onBatteryChanged();
        }
    }
}
