/*
 * Shows an alert with a title, a message and one OK button whose clicks go to
 * DialogOptionListener, and can be called as a no-argument function.
 */
package com.dorrotia.controlapp.equalizersharing

import androidx.appcompat.app.AlertDialog
import app.listeners2.DialogOptionListener
import com.dorrotia.controlapp.R

class NoQrDialog(private val activity: EqualizerQRScanNewActivity) : () -> Unit {
	override fun invoke() {
		AlertDialog.Builder(activity).apply {
			setTitle(R.string.load_from_photo_library)
			setMessage(R.string.load_photo_qr_not_found)
			setPositiveButton(R.string.ok, DialogOptionListener(2, activity))
			show()
		}
	}
}
