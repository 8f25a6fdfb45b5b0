/*
 * Screen that shows the V13 banner layout and gives its ok button an OkClickListener built with
 * this activity.
 */
package com.dorrotia.controlapp;

import a.b.c.e;

import android.os.Bundle;
import android.view.View;

import lib.control.app.OkClickListener;

/**
 * V13 提示窗口.
 */
public
class V13BannerActivity extends e {

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v13_banner);

        View okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new OkClickListener(this));
    }
}
