package app.listeners2;

import android.content.DialogInterface;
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
     * Returning true means the alert is handled here. The page's JsResult is then settled
     * through the dialog's OK listener, or cancelled when the dialog is dismissed.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogActionListener(0, result));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        });
        builder.create().show();
        return true;
    }
}
