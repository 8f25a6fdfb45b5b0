/*
 * Hosts an external device registration web page in a WebView, with JavaScript and script-opened
 * windows enabled and page handling given to WebPageClient and RegisterWebChromeClient. The page
 * language comes from the region, and the go-back button goes to ViewClickListener with code 5.
 */
package com.dorrotia.controlapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import app.file.AppUtils;
import app.listeners2.RegisterWebChromeClient;
import app.listeners2.WebPageClient;
import app.tasks.BaseActivity;
import handlers.ViewClickListener;

public class RegisterDeviceExternalActivity extends BaseActivity {
    public static final int resultCanceled = 0;

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_device_external);
        findViewById(com.dorrotia.controlapp.R.id.goBackButton).setOnClickListener(new ViewClickListener(5, this));

        WebView webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebPageClient(webView));
        webView.setWebChromeClient(new RegisterWebChromeClient(this));

        String baseUrl = "https://cs.vendor.example/reg/?Language=";
        String countryCode = AppUtils.getCountryCode(this);
        // The TW country code is tested before isJapan, so it wins. Country TW gives
        // Language=Traditional%20Chinese, a Japanese region gives Language=Japanese, and anything
        // else gives English; the space is percent-encoded because it is part of the URL.
        if ("TW".equals(countryCode)) {
            baseUrl += "Traditional%20Chinese";
        }
        else if (AppUtils.isJapan(this)) {
            baseUrl += "Japanese";
        }
        else {
            baseUrl +="English";
        }

        webView.loadUrl(baseUrl);
        // The view is hidden just after the load starts, and nothing in this activity shows it
        // again.
        webView.setVisibility(View.INVISIBLE);
    }
}
