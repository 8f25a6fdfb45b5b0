package app.forge

import android.view.View
import com.dorrotia.controlapp.forge.ForgeEqualizerQRScanActivity

class QrScanButtonClickListener(private val activity: ForgeEqualizerQRScanActivity,
                                private val mode: Int)
    : View.OnClickListener {

    override fun onClick(v: View?) {
        when (mode) {
            0 -> activity.finish()
            else -> {
                val hasTorch = activity.camera?.cameraInfo?.hasFlashUnit() == true
                // Without a bound camera that has a flash unit, the click does nothing.
                if (hasTorch) {
                    // torchState is true only for exactly 1 (ON). A null or any other value makes
                    // this pass true to enableTorch.
                    val torchState = activity.camera!!.cameraInfo.torchState.value == 1
                    activity.camera!!.cameraControl.enableTorch(!torchState)
                }
            }
        }
    }
}
