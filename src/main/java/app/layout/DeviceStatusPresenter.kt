/*
 * Adapts a TrekDevice into a list item and registers itself as the device's listener at
 * construction. It forwards state, model and battery events to optional callbacks and can read
 * battery levels. It maps device state, battery level and colour to strings and drawables for
 * display. After firmware-version or model events it sends a registration request on the IO
 * dispatcher, but only once both firmware and colour are known. Coroutines run in the delegated
 * MainScope.
 */
package app.layout

import app.model2.UserProfile
import android.content.Context
import android.graphics.drawable.Drawable
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.SelectBudActivity
import com.dorrotia.controlapp.api.ApiClient
import devicelist.BaseItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import app.model.DeviceRegisterRequest
import app.device.control.LorvevelSdkManager
import app.devices.DeviceStore
import app.trek.TrekDevice
import app.file.AppUtils

// Device states: 0 disconnected, 1 connecting, 2 connected, 3 error.
class DeviceStatusPresenter(
    val device: TrekDevice,
    context: SelectBudActivity
) : BaseItem(), TrekDevice.StateListener, CoroutineScope by MainScope() {

    val context: Context = context

    override fun onStateChanged(event: TrekDevice.Event) {
        when (event) {
            TrekDevice.Event.STATE_CHANGED -> {
                // Battery levels are requested only on reaching state 2. The state callback runs
                // afterwards.
                if (device.state == 2) device.readBatteryLevels()
                onStateChangedCallback?.invoke()
            }
            TrekDevice.Event.FIRMWARE_VERSION_CHANGED -> saveDeviceConfig()
            TrekDevice.Event.MODEL_CHANGED -> {
                saveDeviceConfig()
                onModelChangedCallback?.invoke()
            }
            // Battery changes reuse the model callback to refresh the display.
            TrekDevice.Event.BATTERY_LEVEL_CHANGED -> onModelChangedCallback?.invoke()
            else -> {}
        }
    }

    var isInitialized: Boolean = false

    /**
     * Both callbacks start as null and are invoked with ?., so events do nothing until they are
     * set.
     */
    var onStateChangedCallback: (() -> Unit)? = null
    var onModelChangedCallback: (() -> Unit)? = null

    init {
        // Registering in init means events arrive from the moment the presenter is constructed.
        device.listeners.add(this)
    }

    /**
     * Clears the pending disconnect and disconnects the shared connector before marking the device disconnected (state 0).
     */
    override fun disconnect() {
        val controller = LorvevelSdkManager.instance.connector
        controller.pendingDisconnect = false
        controller.disconnect()
        device.setState(0)
    }

    override fun getAddress(): String = device.address
    override fun isConnected(): Boolean = device.state == 2

    /**
     * The thresholds are checked from highest to lowest. For example, 90 maps to 4_4, 70 to 4_3
     * and 40 to 4_2. A level of 20 maps to the red icon only when less is true, otherwise to null.
     * A null level also gives null.
     */
    fun getBatteryIcon(part: TrekDevice.Side, level: Int?, less: Boolean): Drawable? {
        val resId = if (level == null) null else when {
            level >= 80 -> R.drawable.ic_battery_4_4
            level >= 65 -> R.drawable.ic_battery_4_3
            level >= 35 -> R.drawable.ic_battery_4_2
            less -> R.drawable.ic_battery_4_1_red
            else -> null
        }
        return AppUtils.getDrawableOrNull(context, resId)
    }

    /**
     * For example, 45 gives "45%", and null stays null.
     */
    fun getBatteryLevelString(level: Int?) = if (level == null) null else "$level%"

    /**
     * This is null when the map has no entry for the part.
     */
    fun getBatteryLevel(part: TrekDevice.Side) = device.batteryLevels[part]

    /**
     * Any state outside 0 to 3 yields null.
     */
    fun getConnectionStatusString(): String? {
        return when (device.state) {
            0 -> device.app.resources.getString(R.string.disconnected)
            1 -> device.app.resources.getString(R.string.connecting)
            2 -> device.app.resources.getString(R.string.connected)
            3 -> device.app.resources.getString(R.string.error)
            else -> null
        }
    }

    fun isPartEnabled(part: TrekDevice.Side): Boolean {
        return if (device.state == 2) {
            // A missing entry counts as false because of the == true comparison.
            device.batteryConnected[part] == true
        } else {
            false
        }
    }

    fun getPartIcon(part: TrekDevice.Side): Drawable? {
        val color = device.color
        // Two sets of drawable ids are used, chosen by whether the colour is known.
        val resId = if (color == null) when (part) {
            TrekDevice.Side.BOX -> 2131165374
            TrekDevice.Side.LEFT -> 2131165375
            TrekDevice.Side.RIGHT -> 2131165376
        } else when (part) {
            TrekDevice.Side.BOX -> 2131165371
            TrekDevice.Side.LEFT -> 2131165372
            TrekDevice.Side.RIGHT -> 2131165373
        }
        return AppUtils.getDrawableOrNull(context, resId)
    }

    fun saveDeviceConfig() {
        // The method returns without sending until both values exist. Whichever of the two events
        // arrives once both are set triggers the upload.
        val firmwareVersion = device.firmwareVersion ?: return
        val color = device.color ?: return
        // A missing "user" entry makes Gson return null, and malformed JSON is caught. In both
        // cases the device address is used instead of an email.
        val user = try {
            val sp = context.getSharedPreferences("data", Context.MODE_PRIVATE)
            Gson().fromJson(sp.getString("user", null), UserProfile::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
        val request = DeviceRegisterRequest(
                user?.email ?: device.address,
                AppUtils.getCountryCode(context),
                color.dbName,
                device.address,
                DeviceRegisterRequest.FirmwareVersion().apply {
                    // The single firmware version is sent for both left and right.
                    left = firmwareVersion
                    right = firmwareVersion
                }
        )
        // The request runs on the IO dispatcher, and its result is discarded.
        launch(Dispatchers.IO) {
            ApiClient(DeviceStore(context)).getProductInfo(request)
        }
    }
}
