/*
 * Stores per-side battery levels from a message on the session, then reports the session's cached
 * levels to the host. Master and slave levels map to right and left by the SDK agent's side.
 * pendingRequests marks each side whose level is at least 0.
 */
package app.forge2

import app.device.control.LorvevelSdkManager
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo

internal class ReportBatteryLevelsCoroutine(
    private val msg: LorvevelBaseMsg,
    private val device: LorvevelDeviceSession,
    private val notifyHost: Boolean,
    private val connectionId: Int
) {
    fun invokeSuspend() {
        val info = msg.getMsgContent() as? LorvevelBatteryInfo
        if (info != null) {
            // Example: with the agent on the right, a master of 80 and a slave of -1 give right 80
            // and left -1.
            val primary =
                    if (LorvevelSdkManager.instance.isAgentRight) LorvevelDeviceSession.DevicePart.RIGHT
                    else LorvevelDeviceSession.DevicePart.LEFT
            val primaryIsLeft = primary == LorvevelDeviceSession.DevicePart.LEFT
            val leftLevel = if (primaryIsLeft) info.getMasterLevel() else info.getSlaveLevel()
            val rightLevel = if (primaryIsLeft) info.getSlaveLevel() else info.getMasterLevel()

            // Battery values: >= 0 means reporting, any < 0 means not available
            device.responseCache[LorvevelDeviceSession.DevicePart.LEFT] = leftLevel
            device.responseCache[LorvevelDeviceSession.DevicePart.RIGHT] = rightLevel
            device.pendingRequests[LorvevelDeviceSession.DevicePart.LEFT] = leftLevel >= 0
            device.pendingRequests[LorvevelDeviceSession.DevicePart.RIGHT] = rightLevel >= 0
            device.notifyListeners(LorvevelDeviceSession.DeviceEvent.BATTERY_LEVEL_CHANGED)
        }

        // This report runs even when the message holds no battery info. In that case it sends the
        // levels already cached, keyed by each DevicePart's value.
        val plugin = device.bridge
        val levels = device.responseCache
        plugin.channel.invokeMethod(
                "reportBatteryLevels",
                ForgePlugin.buildResultMap(notifyHost, connectionId,
                        levels.entries.associate { it.key.value to it.value }
                ),
                null
        )
    }
}
