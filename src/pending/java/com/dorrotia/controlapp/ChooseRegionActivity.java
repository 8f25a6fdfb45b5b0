/*
 * Region picker screen. It reads the current region code from the code intent extra and finds the
 * itemsGroup container, then runs g_2 with 27 and this activity 50 ms later through the handler.
 * Going back returns result 0 and closes the screen.
 */
package com.dorrotia.controlapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.g_2;

import base.BaseActivity;

public class ChooseRegionActivity extends BaseActivity {

    public static final int resultCanceled = 0;

    public String regionCode;
    public LinearLayout itemsGroup;
    public Region2[] regions;

    public final Handler handler = new Handler();

    /**
     * Holds the code and name strings of one region.
     */
    public static final class Region2 {
        public String code;
        public String name;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_region);

        Intent intent = getIntent();
        regionCode = intent.getStringExtra("code");
        itemsGroup = (LinearLayout)findViewById(R.id.itemsGroup);

        handler.postDelayed(new g_2(27, this), 50);
    }
    public void onGoBack(View v)
    {
        setResult(resultCanceled);
        finish();
    }
}
