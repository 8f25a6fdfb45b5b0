/*
 * Receives three kinds of events for the equalizer screen: a preset picked in the dropdown, the
 * result of a launched screen, and the run of a dialog task. A dropdown change redraws the UI at
 * the selected tag. An OK result can carry a share code, which is looked up on an IO coroutine
 * behind a progress dialog, and a gains byte array, which opens the custom preset dialog. The two
 * extras are handled independently, so one result can trigger both.
 */
package app.forge

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.devices.DeviceStore
import app.file.AppUtils
import app.model.EqShareRequest
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.ForgeEqualizerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import dialog.BaseDialog
import dropdown.DropdownButton

class EqualizerResultListener
constructor(private val activity: ForgeEqualizerActivity)
  : DropdownButton.OnSelectListener, ActivityResultCallback<ActivityResult>, BaseDialog.BandTask {

  override fun onSelectionChanged() {
    ForgeEqualizerActivity.updateUi(activity, activity.presetDropdownButton.getSelectedTag())
  }

  override fun onActivityResult(result: ActivityResult) {
    // Cancelled results and OK results without an Intent are ignored.
    if (result.resultCode == Activity.RESULT_OK) {
      val data = result.data
      if (data != null) {
        // 공유코드 전달받음
        val shareCode = data.getStringExtra("shareCode")
        if (shareCode != null) {
          // 공유코드 조회 요청
          val store = DeviceStore(activity)
          val loginUser = store.loadUser()
          val device = activity.device
          val macAddress = device.address
          // Without a logged-in user, or when that user has no email, the device MAC address is
          // sent as the user id. modelName is null when the device has no model.
          val userId = loginUser?.email ?: macAddress
          val countryCode = AppUtils.getCountryCode(activity)
          val modelName = device.model?.dbName()
          val requestData = EqShareRequest(userId, countryCode, modelName, macAddress, shareCode)

          // The progress dialog is created on the calling thread before the switch to
          // Dispatchers.IO, and it is handed to the coroutine together with the store and the
          // request.
          val progress = AppUtils.showProgress(activity, R.string.loading)

          activity.launch(Dispatchers.IO) {
            shareCodeImportCoroutine(this, store, requestData, progress, activity, activity)
          }
        }

        val gains = data.getByteArrayExtra("gains")
        if (gains != null) {
          val gainsList = ArrayList<Int>(gains.size)
          // Each byte widens to a signed Int, so a byte of -6 stays -6 and every value lies
          // between -128 and 127.
          for (gain in gains) gainsList.add(gain.toInt())
          val initialEqualizerConfig = gainsList.toIntArray()
          activity.showCustomPresetDialog(initialEqualizerConfig)
        }
      }
    }
  }

  // Used as the rennorio redo dialog's task; running it starts a new scan.
  override fun execute() {
    activity.startScan()
  }
}
