/*
 * Sends the sidetone state to Flutter, with its switch state and level, inside a result map.
 */
package app.forge2

import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo

class ReportSideToneTask(private val device: LorvevelDeviceSession, private val enabled: Boolean, private val value: Int, private val sidetoneInfo: LorvevelSidetoneInfo?) {

    fun run() {

        device.bridge.channel.invokeMethod(
            "reportSideToneStatus",
            ForgePlugin.buildResultMap(
                enabled,
                value,
                sidetoneInfo?.let {
                    // The level is widened to Int for the channel, and a null sidetoneInfo sends
                    // null instead of this map.
                    mapOf(
                        "onOff" to it.isOn,
                        "level" to it.level.toInt()
                    )
                }
            ),
            null
        )

    }

}
