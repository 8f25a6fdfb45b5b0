package app.forge

import app.cmd.ConfigWriteCommand
import app.model2.GestureConfig.ButtonActionType
import app.model2.GestureConfig.GestureAction
import com.dorrotia.controlapp.forge.ForgeSettingsActivity

/**
 * 버튼 제스처에 기능을 할당하는 콜백.
 *
 * 사용자가 버튼 제스처에 기능을 할당하면 호출된다.
 * 핵심 동작:
 * 1. 현재 설정에서 이전에 할당된 기능(이전 기능)을 확인
 * 2. 새 기능을 현재 버튼에 할당
 * 3. 새 기능이 다른 버튼에 이미 할당되어 있으면, 다른 버튼에 이전 기능을 교환(swap)
 *    (예: A에 볼륨UP을 할당하면, 원래 A에 있던 재생/일시정지가 B로 이동)
 * 4. 변경된 설정을 디바이스에 전송하고 UI를 갱신
 *
 * @param activity 설정 화면 액티비티 (ForgeSettingsActivity)
 * @param gestureIndex 기능을 할당할 버튼 그룹 인덱스
 */
class GestureBindingCallback(private val activity: ForgeSettingsActivity, private val gestureIndex: Int) :
  (ButtonActionType, GestureAction) -> Unit {

  override fun invoke(gestureType: ButtonActionType, action: GestureAction) {
    val controller = activity.device
    // Without a gesture configuration, nothing is changed or sent.
    val gestureConfig = controller.equalizer ?: return

    // Read before overwriting, because the displaced gesture receives this action in a swap.
    val previousAction = gestureConfig.getSide(gestureIndex).getAction(gestureType)
    gestureConfig.getSide(gestureIndex).setAction(gestureType, action)

    // Assigning NONE never swaps, so several gestures may hold NONE at once.
    if (action != GestureAction.NONE) {
      val groupCount = 2
      outer@ for (groupIndex in 0 until groupCount) {
        for (otherGesture in ButtonActionType.values()) {
          if (groupIndex == gestureIndex && otherGesture == gestureType) continue

          if (gestureConfig.getSide(groupIndex).getAction(otherGesture) == action) {
            gestureConfig.getSide(groupIndex).setAction(otherGesture, previousAction)
            // At most one other gesture is swapped, the first match with group 0 searched before
            // group 1. For example, if A had PLAY and B had VOL_UP, assigning VOL_UP to A gives B
            // PLAY.
            break@outer
          }
        }
      }
    }

    val configBytes = gestureConfig.toByteArray()
    controller.fwBytes = configBytes
    controller.sendRequest(ConfigWriteCommand(controller.connection, configBytes))

    activity.refreshButtonConfigs()
  }
}
