package handlers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * Shared click listener of the screens (written for the build: the first commit calls it as
 * handlers/actions/clicks/listeners.ViewClickListener but holds no file of it). The kind selects
 * what a click on the view does to the target.
 */
public class ViewClickListener implements View.OnClickListener {
    private final int kind;
    private final Object target;

    public ViewClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 4: // NewDevice2Activity: done
            case 5: // RegisterDeviceExternalActivity: back
            case 6: // UpdateFirmware1Activity: cancel
            case 7: // UpdateFirmware3Activity: done
                ((Activity) target).finish();
                break;
            case 13: { // EqualizerQRScanActivity: load a photo; its onActivityResult takes request 2
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                ((Activity) target).startActivityForResult(intent, 2);
                break;
            }
            case 23: // DeleteAccountDialog: cancel
            case 24: // DeleteAccountPasswordDialog: cancel
                ((DialogFragment) target).dismiss();
                break;
            default:
                break;
        }
    }
}
