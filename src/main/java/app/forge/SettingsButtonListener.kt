package app.forge

import android.view.View
import app.cmd.ConfigWriteCommand
import app.model2.GestureConfig
import app.switches.EarDetectionCommand
import com.dorrotia.controlapp.forge.ForgeSettingsActivity

/**
 * Forge 설정 화면의 버튼 클릭 리스너.
 *
 * 버튼의 종류에 따라 다른 동작을 수행한다:
 * - mode 0: 뒤로가기 → [ForgeSettingsActivity]를 종료한다.
 * - mode 1: 귀 감지 스위치 상태를 반전하여 디바이스에 명령 전송한다.
 * - 그 외: 리셋 버튼 → 기본 제스처 설정을 생성하여 디바이스에 전송하고,
 *   버튼 설정 목록을 새로고침한다.
 */
class SettingsButtonListener(private val activity: ForgeSettingsActivity, private val mode: Int) :
  View.OnClickListener {

  override fun onClick(v: View) {
    when (mode) {
      MODE_BACK -> activity.finish()
      MODE_EAR_DETECTION -> {
        // Nothing is sent and the stored state stays unchanged while the activity's suppress flag
        // is set.
        if (!activity.suppressEarDetectionListener) {
          val isChecked = if (activity.earDetectionSwitch.isChecked) 1 else 0
          val device = activity.device
          // The byte is the inverse of the switch: checked sends 0, unchecked sends 1.
          val state = byteArrayOf((isChecked xor 1).toByte())
          device.optionBytes = state
          device.sendRequest(EarDetectionCommand(device.connection, state))
        }
      }
      else -> {
        // Any mode other than 0 and 1 resets to the default gesture layout, stores it on the
        // device object, and sends it before the list is refreshed.
        val device = activity.device
        val defaultBytes = GestureConfig.defaultConfig.toByteArray()
        device.fwBytes = defaultBytes
        device.sendRequest(ConfigWriteCommand(device.connection, defaultBytes))
        activity.refreshButtonConfigs()
      }
    }
  }

  companion object {
    const val MODE_BACK = 0
    const val MODE_EAR_DETECTION = 1
  }
}
