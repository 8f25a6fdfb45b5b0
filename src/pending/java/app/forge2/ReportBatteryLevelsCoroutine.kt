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
        // Content other than battery info skips the update, but the stored levels are still
        // reported below.
        val info = msg.getMsgContent() as? LorvevelBatteryInfo
        if (info != null) {
            // Master and slave are mapped to ears by masterIsRight. For example, masterIsRight
            // true with master 80 and slave 60 gives left 60 and right 80.
            val primary =
                    if (LorvevelSdkManager.instance.masterIsRight) LorvevelDeviceSession.EarbudPosition.RIGHT
                    else LorvevelDeviceSession.EarbudPosition.LEFT
            val primaryIsLeft = primary == LorvevelDeviceSession.EarbudPosition.LEFT
            val leftLevel = if (primaryIsLeft) info.getMasterLevel() else info.getSlaveLevel()
            val rightLevel = if (primaryIsLeft) info.getSlaveLevel() else info.getMasterLevel()

            // Battery values: >= 0 means reporting, any < 0 means not available
            device.batteryLevels[LorvevelDeviceSession.EarbudPosition.LEFT] = leftLevel
            device.batteryLevels[LorvevelDeviceSession.EarbudPosition.RIGHT] = rightLevel
            // A level of -1 stores the value but marks that ear unavailable.
            device.batteryAvailable[LorvevelDeviceSession.EarbudPosition.LEFT] = leftLevel >= 0
            device.batteryAvailable[LorvevelDeviceSession.EarbudPosition.RIGHT] = rightLevel >= 0
            device.dispatchEvent(LorvevelDeviceSession.Event.BATTERY_LEVEL_CHANGED)
        }

        val plugin = device.plugin
        val levels = device.batteryLevels
        // Keys are the positions' value fields. This report is sent even when no new info arrived.
        plugin.channel.invokeMethod(
                "reportBatteryLevels",
                ForgePlugin.buildPayload(notifyHost, connectionId,
                        levels.entries.associate { it.key.value to it.value }
                ),
                null
        )
    }
}
