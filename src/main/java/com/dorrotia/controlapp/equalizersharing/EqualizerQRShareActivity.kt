/*
 * Reads equalizer gain arrays, a share code and a theme index from the launching intent on each
 * start, and hands them to a QR share dialog along with an event dispatcher bound to this activity
 * before showing it. The share code goes into the dialog's deviceName field.
 */
package com.dorrotia.controlapp.equalizersharing

import app.tasks.BaseActivity
import listeners.EqualizerEventDispatcher
import listeners.QrShareDialog
import ui.dialogs.ThemeColor

class EqualizerQRShareActivity : BaseActivity() {

    override fun onStart() {
        super.onStart()

        val minGains = intent.getByteArrayExtra("minimumGains")
        val maxGains = intent.getByteArrayExtra("maximumGains")
        val gains = intent.getByteArrayExtra("gains")
        val shareCode = intent.getStringExtra("shareCode")
        val themeColorIdx = intent.getIntExtra("flavor", -1)
        // The "flavor" extra is used directly as a position in ThemeColor's declaration order.
        val themeColor = ThemeColor.values()[themeColorIdx]

        val dialog = QrShareDialog()
        dialog.activity = this
        dialog.setMinGains(minGains)
        dialog.setMaxGains(maxGains)
        dialog.setCurrentGains(gains)
        dialog.deviceName = shareCode

        dialog.eventDispatcher = EqualizerEventDispatcher(2, this)

        dialog.palette = themeColor

        dialog.show(supportFragmentManager, "EqualizerQRShareDialog")
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
