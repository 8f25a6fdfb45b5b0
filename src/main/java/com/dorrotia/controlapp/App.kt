/*
 * Holds the app-wide device state and starts the shared services when the process starts. Six
 * device fields hold the active earphone, and their setters keep at most one of them non-null at a
 * time. onCreate runs in a fixed order: it migrates stored preferences, records update state,
 * starts and caches a Flutter engine, prepares the Gaia client and attaches a channel handler,
 * sets up the Lorvevel SDK under its lock, and then registers the plugins on that engine.
 * onTerminate takes the Gaia client apart again and clears its singleton.
 */
package com.dorrotia.controlapp

import bluetooth.BudConnection
import app.aero2.Aero2Device
import app.aero2.Aero2Plugin
import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.rennorio.internal.AeroTwsPresenter
import app.rennorio.internal.ForgePresenter
import app.rennorio.internal.Presenter
import app.channel.ControlAppPlugin
import app.channel.DeviceChannelPlugin
import app.channel.RunInPlugin
import app.channel.UserPlugin
import com.lorvevel.sdk.api.utils.ChipType
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.dorrotia.controlapp.forge.EqualizerController
import com.dorrotia.controlapp.forge.ForgeCountdownHolder
import com.dorrotia.controlapp.forge.ForgeRunInHolder
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.FlutterEngineCache
import app.channel.events.ChannelHandlerGroup
import app.forge2.LorvevelDeviceSession
import app.forge2.ForgePlugin
import gaia.GaiaClient
import legacy.LegacyEqualizer
import app.model2.Equalizer
import app.model2.UpdateState
import qtil.QtilConfig
import app.device.control.LorvevelConnector
import app.device.control.LorvevelSdkManager
import app.trek.FirmwarePlugin
import app.trek.TrekDevice
import app.plugin.VocaDevice
import app.plugin.VocaPlugin
import java.util.concurrent.TimeUnit

class App : Application() {

    /**
     * A non-null value clears the other five device fields. Clearing goes through their setters,
     * which return early on null, so it does not cascade. For example, setting trekDevice while
     * forgeDevice is held leaves only trekDevice set. Setting null clears only this field.
     */
    var aeroDevice: BudConnection? = null
        set(value) {
            field = value
            if (value == null) return

            forgeDevice = null
            vocaDevice = null
            aeroProDevice = null
            trekDevice = null
            forgeProDevice = null
        }

    /**
     * Set once in onCreate from the Gaia configuration's channel. Forge list entries read it with
     * !!, so they need onCreate to have run first.
     */
    var forgeConnection: ChannelHandlerGroup? = null
    var forgeDevice: EqualizerController? = null
        set(value) {
            field = value
            if (value == null) return

            aeroDevice = null
            vocaDevice = null
            aeroProDevice = null
            trekDevice = null
            forgeProDevice = null
        }
    var forgeSession: ForgeCountdownHolder? = null
    var forgeClient: ForgeRunInHolder? = null

    var vocaDevice: VocaDevice? = null
        set(value) {
            field = value
            if (value == null) return

            aeroDevice = null
            forgeDevice = null
            aeroProDevice = null
            trekDevice = null
            forgeProDevice = null
        }
    var vocaManager: VocaPlugin? = null

    var aeroProDevice: Aero2Device? = null
        set(value) {
            field = value
            if (value == null) return

            aeroDevice = null
            forgeDevice = null
            vocaDevice = null
            trekDevice = null
            forgeProDevice = null
        }
    var aeroProManager: Aero2Plugin? = null

    var trekDevice: TrekDevice? = null
        set(value) {
            field = value
            if (value == null) return

            aeroDevice = null
            forgeDevice = null
            vocaDevice = null
            aeroProDevice = null
            forgeProDevice = null
        }
    var trekManager: FirmwarePlugin? = null

    var forgeProDevice: LorvevelDeviceSession? = null
        set(value) {
            field = value
            if (value == null) return

            aeroDevice = null
            forgeDevice = null
            vocaDevice = null
            aeroProDevice = null
            trekDevice = null
        }
    var forgeProManager: ForgePlugin? = null

    var deviceEventHub: RunInPlugin? = null
    /**
     * A one-shot flag. SelectBudActivity.onResume resets it to false and shows the "not TWS"
     * dialog once.
     */
    var showNotTwsError = false

    /**
     * Only the Aero and Forge devices have a presenter here, and any other device returns null.
     * The setters keep at most one device set, so the order of the checks only matters if both
     * were somehow set.
     */
    fun createActivityController(activity: FragmentActivity): Presenter? {
        return when {
            aeroDevice != null -> AeroTwsPresenter(activity, aeroDevice!!)
            forgeDevice != null -> ForgePresenter(activity, forgeDevice!!)
            else -> null
        }
    }

    override fun onCreate() {
        super.onCreate()

        // A missing key counts as version 1, so installs that never stored a version go through
        // the migration.
        var version = getSharedPreferences("data", 0).getInt("format_version", 1)

        if (version < 2) {
            val editor = getSharedPreferences("data", 0).edit()

            while (version < 2) {
                // version++ matches on the old value and then increments it. Starting from 1,
                // branch 1 runs, version becomes 2, and the loop ends.
                when (version++) {
                    1 -> {
                        val reader = Gson()
                        try {
                            // the stored value is only parsed; defaults are written either way
                            reader.fromJson(
                                getSharedPreferences("data", 0)
                                    .getString("equalizer", null),
                                LegacyEqualizer::class.java
                            )
                        } catch (e: JsonSyntaxException) {
                        }
                        editor.putString("equalizer", Gson().toJson(Equalizer.createDefault()))
                    }
                }
            }

            // The final version is written back, so the migration runs only once per install.
            editor.putInt("format_version", version)
            editor.apply()
        }

        // A fresh UpdateState overwrites "app_update" on every process start.
        UpdateState.create().let {
            val editor = getSharedPreferences("data", 0).edit()
            editor.putString("app_update", Gson().toJson(it))
            editor.apply()
        }

        // No Dart VM arguments are passed, plugins register automatically, and restoration data is
        // not awaited.
        val manager = io.flutter.embedding.engine.FlutterEngine(
            this,
            null,
            true,
            false
        )
        manager.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault(), null)
        // Activities find this engine by the "flutter_engine" key. The plugins added further down
        // attach to this same instance.
        FlutterEngineCache.getInstance().put("flutter_engine", manager)

        // An existing instance is reused, so only the first onCreate creates the client.
        if (GaiaClient.instance == null) {
            GaiaClient.instance = GaiaClient(this)
        }
        GaiaClient.getPublicationManager()

        val service = GaiaClient.instance
            ?: throw RuntimeException("GaiaClientService.getGaiaManager: must call GaiaClientService.prepare() first")
        val gaiaManager = service.gaiaManager

        // The handler group built on the Qtil channel is attached to the Gaia manager and kept as
        // forgeConnection for Forge devices.
        gaiaManager.attach(
            ChannelHandlerGroup((gaiaManager.configuration as QtilConfig).channel)
                .also { forgeConnection = it }
        )

        val sdk = LorvevelSdkManager.instance
        val logger = sdk.logger
        logger.d("LorvevelSDK", "function = init()")
        val type = ChipType.UNKNOWN
        val lock = sdk.lock
        var locked = false
        logger.d("LorvevelSDK", "function = init(): $type")
        try {
            // The first tryLock does not wait, and the second waits up to 3000 ms. If both fail,
            // the SDK fields are left as they were and nothing is logged.
            if (lock.tryLock() || lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                locked = true
                val context: Context = applicationContext
                sdk.chipType = type
                sdk.connector = LorvevelConnector(sdk, context)
                // Every per-chip control field is cleared, so after setup only the new connector
                // and chipType are set.
                sdk.ab155xDeviceControl = null
                sdk.ab1562DeviceControl = null
                sdk.ab1568DeviceControl = null
                sdk.ab158xDeviceControl = null
                sdk.ab155xFotaControl = null
                sdk.ab1562FotaControl = null
                sdk.ab1568FotaControl = null
                sdk.ab1568RelayFotaControl = null
                sdk.peqControl = null
                sdk.commonControl = null
            }
        } catch (e: Exception) {
            logger.e(e)
        } finally {
            // Unlocks only when this call took the lock, which keeps a failed or timed-out attempt
            // from releasing it.
            if (locked) lock.unlock()
        }

        // Each plugin gets the App, and some are also kept in fields so device objects and screens
        // can reach them later.
        manager.plugins.apply {
            add(VocaPlugin(this@App).also { vocaManager = it })
            add(Aero2Plugin(this@App).also { aeroProManager = it })
            add(FirmwarePlugin(this@App).also { trekManager = it })
            add(ForgePlugin(this@App).also { forgeProManager = it })
            add(ControlAppPlugin(this@App))
            add(RunInPlugin(this@App).also { deviceEventHub = it })
            add(UserPlugin(this@App))
            add(DeviceChannelPlugin(this@App))
        }
    }

    override fun onTerminate() {
        super.onTerminate()

        GaiaClient.instance?.let {
            // Teardown runs in this order: receiver, tracker and its listeners, publications, the
            // Gaia manager, the writer session, transport, and requests.
            unregisterReceiver(it.receiver)

            val tracker = it.tracker
            tracker.stop()
            val trackedManager = tracker.gaiaManager
            trackedManager.detach(tracker.connectionListener)
            trackedManager.detach(tracker.stateListener)
            it.publicationManager.release()
            it.gaiaManager.terminate()
            val writer = it.writerManager.writer
            val session = writer.session
            // The session is closed and cleared only when one is open.
            if (session != null) {
                session.close()
                writer.session = null
            }
            it.transportManager.shutdown()
            it.requestManager.release()

            // Clearing the singleton means the next onCreate builds a new client.
            GaiaClient.instance = null
        }
    }
}
