/*
 * Sends ANC settings to the host over the plugin channel, wrapped by ForgePlugin.buildResultMap
 * with the enabled flag and connection id.
 */
package app.forge2

import com.lorvevel.sdk.api.message.LorvevelAncSettings

internal class ReportAncSettingsCoroutine(
    private val device: LorvevelDeviceSession,
    private val enabled: Boolean,
    private val connectionId: Int,
    private val settings: LorvevelAncSettings?
) {
    fun invokeSuspend() {
        val plugin = device.bridge
        // Null settings give null data rather than an empty map. Otherwise five keys are filled,
        // with leakthroughGain taken from getPassthruGain.
        val data: Map<String, Any?>? =
                settings?.let {
                    mapOf(
                            "filter" to it.getFilter(),
                            "mode" to it.getAncMode(),
                            "gain" to it.getGain(),
                            "ancGain" to it.getAncGain(),
                            "leakthroughGain" to it.getPassthruGain()
                    )
                }
        plugin.channel.invokeMethod(
                "reportAncSettings",
                ForgePlugin.buildResultMap(enabled, connectionId, data),
                null
        )
    }
}
