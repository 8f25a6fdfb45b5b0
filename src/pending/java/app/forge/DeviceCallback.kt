package app.forge

import com.dorrotia.controlapp.forge.EqualizerController

// 请求完成后延迟 750ms 将状态设为 2，出错时设为 3
class DeviceCallback(private val device: EqualizerController) : ra.c<Void, Void, s9.a_2> {
    override fun a(value: Void?) {
    }

    override fun b(value: Void?) {
        device.mainHandler.postDelayed(DeviceDelayedRunnable(device, 0), 750)
    }

    override fun c(error: s9.a_2) {
        device.setState(3)
    }
}
