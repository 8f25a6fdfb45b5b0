package handlers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import animation.EarphoneHolder;
import app.bud.control.DialogClickListener;
import app.bud.control.EarphoneViewHolder;
import app.file.AppUtils;
import app.listeners2.DialogCancelListener;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.forge.ForgeUpdateFirmwareActivity;
import com.dorrotia.controlapp.rennorio.Rennorio2Activity;
import com.dorrotia.controlapp.rennorio.RennorioIntroActivity;
import com.dorrotia.controlapp.rennorio.RennorioResultActivity;
import com.dorrotia.controlapp.ui.GamingModeSwitch;
import listeners.QrShareDialog;
import ui.dialogs.SelectCustomPresetDialog;

/**
 * Shared click listener of the screens (written for the build: the first commit calls it as
 * handlers/actions/clicks/listeners.ViewClickListener but holds no file of it). The kind selects
 * what a click on the view does to the target. The device cards' edit buttons (9 Aero, 18 Forge,
 * 29 Voca) open the rename dialog of a connected card, as ClickDispatcher 8 does for the Aero Pro.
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
            case 8: // UpdateSoftwareActivity: update the app
                AppUtils.openAppStorePage((FragmentActivity) target);
                break;
            case 9: { // Aero card
                EarphoneViewHolder holder = (EarphoneViewHolder) target;
                if (holder.device.isConnected())
                    showRenameDialog(v, holder.nameTextView, holder, 0, 1);
                break;
            }
            case 10: // Rennorio2Activity: yes
                ((Rennorio2Activity) target).runStep(2);
                break;
            case 11: // RennorioIntroActivity: next step
                ((RennorioIntroActivity) target).session.openRennorio1();
                break;
            case 12: // RennorioResultActivity: no
                ((RennorioResultActivity) target).session.openDevicePrimary();
                break;
            case 14: { // QrShareDialog: save the card to the photo library
                QrShareDialog dialog = (QrShareDialog) target;
                Bitmap bitmap = dialog.createQrBitmap(640);
                MediaStore.Images.Media.insertImage(v.getContext().getContentResolver(), bitmap,
                        dialog.nameEditText.getText().toString(), null);
                break;
            }
            case 17: // ForgeUpdateFirmwareActivity: start
                ((ForgeUpdateFirmwareActivity) target).startUpdate();
                break;
            case 18: { // Forge card
                app.earphone.ui.EarphoneViewHolder holder = (app.earphone.ui.EarphoneViewHolder) target;
                if (holder.model.isConnected())
                    showRenameDialog(v, holder.nameTextView, holder, 4, 4);
                break;
            }
            case 25: // GamingModeSwitch: gaming title
                ((GamingModeSwitch) target).applyChecked(true, true);
                break;
            case 26: { // SelectCustomPresetDialog: first preset
                SelectCustomPresetDialog dialog = (SelectCustomPresetDialog) target;
                dialog.dismiss();
                if (dialog.selectCallback1 != null)
                    dialog.selectCallback1.execute();
                break;
            }
            case 29: { // Voca card
                EarphoneHolder holder = (EarphoneHolder) target;
                if (holder.state.isConnected())
                    showRenameDialog(v, holder.nameTextView, holder, 6, 7);
                break;
            }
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

    /** The rename dialog of a device card: Done goes to DialogClickListener, Cancel to DialogCancelListener. */
    private static void showRenameDialog(View v, TextView nameTextView, Object holder, int confirmKind, int cancelOption) {
        EditText editText = new EditText(v.getContext());
        editText.setText(nameTextView.getText());
        new AlertDialog.Builder(v.getContext())
                .setTitle(R.string.edit_device_name)
                .setView(editText)
                .setPositiveButton(R.string.done, new DialogClickListener(holder, confirmKind, editText))
                .setNegativeButton(R.string.cancel, new DialogCancelListener(cancelOption))
                .show();
    }
}
