/*
 * Screen for software updates on the app's current forge device. It reads the updateAvailable
 * extra to show or clear a red marker and wires the back, firmware and app buttons. It closes when
 * there is no device or when the device reports STATE_CHANGED. The listener is added in onCreate
 * and removed in onDestroy.
 */
package com.dorrotia.controlapp.forge

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.tasks.BaseActivity
import app.forge.ForgeSoftwareClickListener
import com.dorrotia.controlapp.App
import com.dorrotia.controlapp.R
import app.listeners.ClickDispatcher

class ForgeUpdateSoftwareActivity : BaseActivity() {

    companion object {
        const val DEFAULT_STATE = 0
    }

    var device: EqualizerController? = null
    var updateAvailable = false

    val deviceListener = object : EqualizerController.EventListener {
        override fun onEvent(event: EqualizerController.ControllerEvent) {
            if (event == EqualizerController.ControllerEvent.STATE_CHANGED) {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forge_update_software)

        updateAvailable = intent.getBooleanExtra("updateAvailable", false)

        val devicee = (application as App).forgeDevice
        // With no device the screen finishes before any view is wired. device stays null, so
        // onDestroy skips the removal.
        if (devicee == null) { finish(); return }
        device = devicee
        devicee.addListener(deviceListener)

        findViewById<View>(R.id.goBackButton)
            .setOnClickListener(ForgeSoftwareClickListener(this, 0))
        // A null drawable clears the marker when no update is available.
        findViewById<ImageView>(R.id.firmwareUpdateAvailableImageView).setImageDrawable(
            if (updateAvailable) ContextCompat.getDrawable(this, R.drawable.disc_red_14)
            else null
        )
        findViewById<View>(R.id.updateFirmwareButton)
            .setOnClickListener(ClickDispatcher(12, this))
        findViewById<View>(R.id.updateAppButton)
            .setOnClickListener(ForgeSoftwareClickListener(this, 1))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addListener in onCreate, so the controller stops calling into this finished
        // screen.
        device?.removeListener(deviceListener)
    }
}
