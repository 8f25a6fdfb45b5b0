/*
 * Shows the privacy policy from an HTML file in the app's assets. The file is named by a string
 * resource, so it can differ per locale, and the done button goes through ClickDispatcher with
 * code 3.
 */
package com.dorrotia.controlapp;

import android.os.Bundle;
import android.webkit.WebView;

import app.listeners.ClickDispatcher;
import app.tasks.BaseActivity;

public class PrivacyPolicyActivity  extends BaseActivity {

    public static final int resultCanceled = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        WebView webView = (WebView)findViewById(R.id.webView);
        String url = "file:///android_asset/" + getString(R.string.asset_privacy_policy);
        webView.loadUrl(url);

        findViewById(R.id.doneButton).setOnClickListener(new ClickDispatcher(3, this));
    }
}
