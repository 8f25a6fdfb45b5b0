/*
 * Runs one action per tag when a dialog button is pressed, ignoring which button: returning to
 * log-in, opening location settings, starting the QR camera, or logging out.
 */
package app.listeners2

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import com.dorrotia.controlapp.SignUpActivity
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanNewActivity
import bluetooth2.BluetoothController
import ui.dialogs.LeftMenuView

/**
 * DialogOptionListener: DialogInterface.OnClickListener for dialogs.
 *
 * Captured dependencies: 1 object + 1 int.
 * Types: SignUpActivity, EqualizerQRScanNewActivity, BluetoothController, LeftMenuView.
 */
class DialogOptionListener(
    val tag: Int,
    val data: Any,
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        when (tag) {
            0 -> (data as SignUpActivity).goToLogIn()
            1 -> {
                val controller = data as BluetoothController
                // The settings screen is started through the controller's activity, since this
                // listener holds no context of its own.
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                controller.activity.startActivity(intent)
            }
            // Tags 3 and above fall through to logOut.
            2 -> (data as EqualizerQRScanNewActivity).bindCameraUseCases()
            else -> (data as LeftMenuView).logOut()
        }
    }
}
