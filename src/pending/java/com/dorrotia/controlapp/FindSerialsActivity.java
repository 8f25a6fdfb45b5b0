/*
 * Screen that shows a bundled HTML page, named by a string resource, in a WebView and hands its
 * done button to a DoneClickListener.
 */
package com.dorrotia.controlapp;

import a.b.c.e;

import android.os.Bundle;
import android.webkit.WebView;

import lib.control.app.DoneClickListener;
import lib.common.text.builder.UrlBuilder;

/** 查找序列号窗口. */
public
class FindSerialsActivity extends e {

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_serials);

        WebView webView = findViewById(R.id.webView);
        String url = UrlBuilder.create("file:///android_asset/")
                        .append(getString(R.string.asset_finding_serials))
                        .toString();
        webView.loadUrl(url);

        findViewById(R.id.doneButton).setOnClickListener(new DoneClickListener(this));
    }
}
