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
                val hasTorch = activity.camera.b().h()
                // When h() returns false, the click does nothing.
                if (hasTorch) {
                    // torchState is true only for exactly 1. A null or any other value makes this
                    // pass true to h.
                    val torchState = (activity.camera.b().f().d() as Int?) == 1
                    activity.camera.a().h(!torchState)
                }
            }
        }
    }
}
