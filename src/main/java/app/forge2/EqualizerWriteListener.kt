/*
 * Turns the SDK's equalizer-write status into a Boolean callback that runs on the main thread.
 */
package app.forge2

import com.lorvevel.sdk.api.control.LorvevelDeviceListener
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.utils.LorvevelStatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EqualizerWriteListener(private val device: LorvevelDeviceSession, private val callback: (Boolean) -> Unit) : LorvevelDeviceListener {

    override fun onChanged(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) {
        // The session's launch hops to the main dispatcher, so the callback can touch Flutter or
        // UI state; only STATUS_SUCCESS maps to true, and a null status gives false.
        device.launch(Dispatchers.Main) {
            callback((status == LorvevelStatusCode.STATUS_SUCCESS))
        }
    }

    /**
     * Read results are not part of a write, so they are ignored.
     */
    override fun onRead(status: LorvevelStatusCode?, msg: LorvevelBaseMsg?) { }

}
