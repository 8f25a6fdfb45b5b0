package app.listeners2;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.RegisterDeviceExternalActivity;

public final class RegisterWebChromeClient extends WebChromeClient {
    public final RegisterDeviceExternalActivity activity;

    public RegisterWebChromeClient(RegisterDeviceExternalActivity activity) {
        this.activity = activity;
    }

    /**
     * Returning true means the alert is handled here. The page's JsResult is then settled only
     * through the dialog's OK listener.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogActionListener(0, result));
        builder.create().show();
        return true;
    }
}
