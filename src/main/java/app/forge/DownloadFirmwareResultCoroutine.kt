/*
 * Main-thread step after a firmware download. A null result shows the failure progress message;
 * otherwise the bytes are stored on the activity and the update starts.
 */
package app.forge

import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.ForgeUpdateFirmwareActivity

class DownloadFirmwareResultCoroutine(private val bs: ByteArray?, private val activity: ForgeUpdateFirmwareActivity) : Runnable {
    override fun run() {
        if (bs == null) {
            val msg = activity.getString(R.string.instruction_forge_update_firmware_progress_3)
            activity.showProgress(msg, false)
        } else {
            activity.firmwareBytes = bs
            activity.startUpdate()
        }
    }
}
