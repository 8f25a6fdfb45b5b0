/*
 * Handles clicks on the scan screen by index: 0 closes the activity, and any other value toggles
 * the torch.
 */
package listeners

import android.app.Activity
import android.view.View
import androidx.camera.core.TorchState
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanNewActivity

class TorchClickListener(private val activity: EqualizerQRScanNewActivity, private val index: Int)  :View.OnClickListener {
    override fun onClick(view: View?) {

        when (index) {
            0 -> {
                (activity as Activity).finish()
            }
            else -> {
                // Devices without a flash skip the toggle, and the camera must already be bound or
                // the non-null assertion throws.
                if (activity.camera!!.cameraInfo.hasFlashUnit()) {
                    val on = activity.camera!!.cameraInfo.torchState.value == TorchState.ON
                    activity.camera!!.cameraControl.enableTorch(!on)
                }
            }
        }

    }

}
