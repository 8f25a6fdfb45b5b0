/*
 * Delayed task that either resends the boost level with a restart action, or copies cached pending
 * values into the controller's live fields and reapplies the ANC level.
 */
package app.forge

import com.dorrotia.controlapp.forge.EqualizerController

class DevicePendingUpdateRunnable(private val device: EqualizerController, private val action: Int) : Runnable {
    override fun run() {
        if (action != 0) {
            device.sendGain(device.boostLevel!!, ForgeRestartAction(device))
        } else {
            // 应用暂存的待更新值
            device.cachedFlag?.let { device.ancEnabled = it; device.cachedFlag = null }
            // Each cache is cleared after its value is copied, so a later run does not apply it
            // again.
            device.cachedValue?.let { device.ancModeValue = it.toInt(); device.cachedValue = null }
            device.pendingValue?.let { device.boostLevel = it.toInt(); device.pendingValue = null }
            device.setAncLevel(device.getLevelIndex())
        }
    }
}
