/*
 * Sends a button-settings request to the app_earphone_setting_V1_3 endpoint through an
 * authenticated ApiClient, as a suspend call that must run inside a coroutine.
 */
package app.forge

import app.devices.DeviceStore
import app.model.ClickSettingsRequest
import app.model.DeviceDataResponse
import com.dorrotia.controlapp.api.ApiClient
import com.dorrotia.controlapp.forge.ForgeSettingsActivity

class SaveButtonConfigCoroutine(
  private val activity: ForgeSettingsActivity,
  private val settingsRequest: ClickSettingsRequest,
) {
  suspend fun run() {
    val response = ApiClient(DeviceStore(activity)).requestWithAuth(
      DeviceDataResponse::class.java, "app_earphone_setting_V1_3", settingsRequest, true)
  }
}
