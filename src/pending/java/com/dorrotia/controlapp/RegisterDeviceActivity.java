/*
 * Runs a device-registration screen whose input views are looked up and given click listeners in
 * onCreate, each listener receiving this activity. The region choice arrives through
 * onActivityResult for request code 1, which stores the returned code and shows the returned name.
 * RegisterTask posts a RegisterRequest to "app_product_register" off the main thread and reports
 * an Integer to its callback: 0 on success, an error code otherwise, or null without a live
 * context. The public view fields stay null until onCreate assigns them.
 */
package com.dorrotia.controlapp;

import a.b.c.e;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import lib.control.app.PurchaseDateClickListener;
import lib.control.app.RegisterResultCallback;
import lib.control.app.RegionClickListener;
import lib.control.app.RegisterClickListener;
import lib.control.app.FindSerialsClickListener;
import lib.control.app.api.ApiClient;
import lib.control.app.api.ApiResponse;
import lib.control.app.api.model.RegisterRequest;
import lib.control.app.api.model.RegisterResponse;
import lib.control.app.net.ApiTransport;
import lib.control.app.util.ContextAsyncTask;
import lib.control.app.util.ResponseUtil;

import com.dorrotia.controlapp.ui.DeviceDropdownButton;

/** 注册设备窗口. */
public
class RegisterDeviceActivity extends e {

    /**
     * Wraps a progress display around the request: shown in onPreExecute, hidden in onPostExecute,
     * with the outcome passed on as an Integer.
     */
    public static
    class RegisterTask extends ContextAsyncTask {
        public
        RegisterTask(Context context, ResultCallback callback) {
            super(context, callback);
        }

        @Override
        public
        void onPreExecute() {
            showProgress(R.string.registering);
        }

        @Override
        public
        Object doInBackground(Object[] paramGroup) {
            // Expects a RegisterRequest array and sends only its first element.
            RegisterRequest[] requests = (RegisterRequest[])paramGroup;
            Context context = getContext();
            // With no live context, null is returned, and the callback then receives null.
            if (context == null)
                return null;
            ApiTransport transport = new ApiTransport(context);
            ApiClient client = new ApiClient(transport);
            // Sends the request to the "app_product_register" endpoint and parses the reply as a
            // RegisterResponse.
            ApiResponse response = (RegisterResponse)client.post(RegisterResponse.class, "app_product_register", requests[0], true);
            // Success is reported as 0 and failures as the code ResponseUtil extracts, so a
            // callback must treat 0 as success.
            if (!response.hasError())
                return 0;
            return ResponseUtil.getErrorCode(response);
        }

        @Override
        public
        void onPostExecute(Object integer) {
            // Progress is hidden before the callback lookup, so it is dismissed even when the
            // result is dropped.
            hideProgress();
            // The callback may no longer be reachable; if so the result is dropped.
            ResultCallback callback = (ResultCallback)callbackRef.get();
            if (callback != null)
                callback.onResult((Integer)integer);
        }
    }

    public
    TextView regionText;

    /**
     * Only onActivityResult sets this, from the "code" extra; it stays null until a region result
     * comes back.
     */
    public
    String registrationCode;

    public
    DeviceDropdownButton deviceDropdown;

    public
    EditText productSerialField;

    public
    EditText warrantySerialField;

    public
    TextView purchaseDateText;

    /**
     * Built when the activity is constructed and handed this activity.
     */
    public
    final ContextAsyncTask.ResultCallback<Integer> registerCallback = new RegisterResultCallback(this);

    /**
     * Maps the dropdown's tag to a string resource: tag 2 returns getString(deviceNameResIds[2]),
     * while tag -1 returns "".
     */
    public final
    String getSelectedDeviceName() {
        String name;
        // A negative tag means no device is chosen. A non-negative tag must be below
        // deviceNameResIds.length.
        int position = deviceDropdown.getSelectedTag();
        if (position >= 0)
            name = getString(DeviceDropdownButton.deviceNameResIds[position]);
        else
            name = "";
        return name;
    }

    @Override
    public
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled. A cancelled or empty result (anything but RESULT_OK, -1)
        // keeps the previous code and region text.
        if (requestCode == 1) {
            if (resultCode == -1 && data != null) {
                this.registrationCode = data.getStringExtra("code");
                this.regionText.setText(data.getStringExtra("name"));
            }
        }
    }

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which otherwise cannot find
        // these views.
        setContentView(R.layout.activity_register_device);

        this.regionText = findViewById(R.id.regionTextView);
        regionText.setOnClickListener(new RegionClickListener(this));

        this.deviceDropdown = findViewById(R.id.deviceDropdownButton);
        this.productSerialField = findViewById(R.id.productSerialEditText);
        this.warrantySerialField = findViewById(R.id.warrantySerialEditText);

        // The button is not kept in a field; only its listener holds a link to this activity.
        findViewById(R.id.findingSerialsButton).setOnClickListener(new FindSerialsClickListener(this));

        this.purchaseDateText = findViewById(R.id.purchaseDateTextView);
        purchaseDateText.setOnClickListener(new PurchaseDateClickListener(this));

        View registerButton = findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new RegisterClickListener(this));
    }

    public
    void onGoBack(View view) {
        // Closes the screen without setting a result.
        finish();
    }
}
