/*
 * Request callback for an equalizer controller. Progress is ignored, completion schedules a
 * delayed task on the controller's main handler, and errors set the state at once.
 */
package app.forge

import com.dorrotia.controlapp.forge.EqualizerController
import model.ButtonAction
import request.RequestCallback

// 请求完成后延迟 750ms 将状态设为 2，出错时设为 3
class DeviceCallback(private val device: EqualizerController) : RequestCallback<Void, Void, ButtonAction> {
    override fun onProgress(value: Void?) {
    }

    override fun onComplete(value: Void?) {
        // Action 0 selects the state-setting branch of DeviceDelayedRunnable.
        device.mainHandler.postDelayed(DeviceDelayedRunnable(device, 0), 750)
    }

    override fun onError(error: ButtonAction) {
        device.setState(3)
    }
}
