/*
 * Makes the WebView passed at construction visible whenever a page finishes loading; the view
 * passed to the callback is not used.
 */
package app.listeners2;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebPageClient extends WebViewClient {
    public final WebView webView;

    public WebPageClient(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        webView.setVisibility(View.VISIBLE);
    }
}
