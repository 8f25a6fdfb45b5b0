package listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.audio.TonePlayer;
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanNewActivity;
import com.dorrotia.controlapp.equalizersharing.EqualizerQRShareActivity;
import com.dorrotia.controlapp.equalizersharing.EqualizerQRShareStyleDropdownButton;
import com.dorrotia.controlapp.equalizersharing.NoQrDialog;
import com.dorrotia.controlapp.ui.BandSliderView;
import com.dorrotia.controlapp.ui.RaceDropdownButton;
import com.dorrotia.controlapp.ui.SexDropdownButton;

import dropdown.DropdownButton;
import dropdown.DropdownButtonPopup;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Shared callback of the widgets, picked by kind on an owner (written for the build: the first
 * commit constructs it as listeners.EqualizerEventDispatcher(kind, owner) but holds no file of
 * it). As a popup binder the kind names the dropdown whose items it lists: 4 the QR share style,
 * 11 race, any other sex. As the listener of a {@link BandSliderView} the owner is the
 * EqualizerView and the kind is the slider's position in it. RunInPlugin hands one to
 * TonePlayer.create as the player's callback. For the QR screens: 0 takes the photo that
 * EqualizerQRScanNewActivity's picker returns and scans it, 1 runs the scan's done action when
 * the scan fails, 2 closes EqualizerQRShareActivity when its share dialog goes, 3 hides the
 * keyboard of the QR share dialog when its style dropdown opens.
 */
public final class EqualizerEventDispatcher implements DropdownButtonPopup.Binder, BandSliderView.OnValueChangeListener, TonePlayer.Callback,
        ActivityResultCallback<ActivityResult>, OnFailureListener, DialogInterface.OnDismissListener,
        DropdownButton.OnExpandListener {

    public final int kind;
    public final Object owner;

    public EqualizerEventDispatcher(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public DropdownButtonPopup create(ViewGroup group) {
        DropdownButton button = (DropdownButton) owner;
        Context context = button.getContext();
        DropdownButtonPopup popup = new DropdownButtonPopup(R.layout.popup_dropdown_item_1, button, group);
        switch (kind) {
            case 4:
                popup.setItems(context, EqualizerQRShareStyleDropdownButton.styleNames);
                break;
            case 11:
                popup.setItems(context, RaceDropdownButton.RACE_NAME_RES);
                break;
            default:
                popup.setItems(context, SexDropdownButton.sexLabels);
                break;
        }
        return popup;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        EqualizerQRScanNewActivity activity = (EqualizerQRScanNewActivity) owner;
        Intent data = result.getData();
        if (data == null)
            return;
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), data.getData());
        } catch (IOException e) {
            return;
        }
        // A photo carries no rotation, and only this path tells the user that no code was found.
        activity.scanBarcodes(
                BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()),
                InputImage.fromBitmap(bitmap, 0),
                new NoQrDialog(activity),
                null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onFailure(Exception e) {
        if (owner != null)
            ((Function0<Unit>) owner).invoke();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((EqualizerQRShareActivity) owner).finish();
    }

    @Override
    public void onExpand() {
        QrShareDialog dialog = (QrShareDialog) owner;
        dialog.nameEditText.clearFocus();
        InputMethodManager manager = (InputMethodManager) dialog.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(dialog.nameEditText.getWindowToken(), 0);
    }
}
