/*
 * Sends each ear's sealing status to Flutter as readiness flags inside a result map.
 */
package app.forge2

import com.lorvevel.sdk.api.message.LorvevelSealingInfo

class ReportSealingTask(private val device: LorvevelDeviceSession, private val enabled: Boolean, private val value: Int, private val sealingInfo: LorvevelSealingInfo?) {

    fun run() {

        device.bridge.channel.invokeMethod(
            "reportSealingStatus",
            ForgePlugin.buildResultMap(
                enabled,
                value,
                sealingInfo?.let {
                    // A sealing code of 0x00 counts as ready, and any other code as not ready, per
                    // side.
                    mapOf(
                        "leftReady" to (it.leftSealing == 0x00),
                        "rightReady" to (it.rightSealing == 0x00)
                    )
                }
            ),
            null
        )

    }

}
