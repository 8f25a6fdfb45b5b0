/*
 * Sends an environment-adaptive level report to Flutter, packing the enabled flag, a value and the
 * detected level into one result map.
 */
package app.forge2

import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo

class ReportEnvironmentLevelTask(private val device: LorvevelDeviceSession, private val enabled: Boolean, private val value: Int, private val detectionInfo: LorvevelEnvironmentDetectionInfo?) {

    fun run() {

        // A null detectionInfo or level sends null in place of the level.
        device.bridge.channel.invokeMethod(
            "reportEnvironmentAdaptiveLevel",
            ForgePlugin.buildResultMap(enabled, value, detectionInfo?.level?.value),
            null
        )

    }

}
