/*
 * Sends an environment-detection on/off report to Flutter as a result map.
 */
package app.forge2

class ReportEnvironmentOnOffTask(private val device: LorvevelDeviceSession, private val enabled: Boolean, private val value: Int, private val detectionInfo: Int?) {

    fun run() {

        // Only 0x01 maps to true and any other code to false; null stays null.
        device.bridge.channel.invokeMethod(
            "reportEnvironmentDetectionOnOff",
            ForgePlugin.buildResultMap(enabled, value, detectionInfo?.let { it == 0x01 }),
            null
        )

    }

}
