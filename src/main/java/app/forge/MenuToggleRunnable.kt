/*
 * Menu timer task. Action 0 flips the icon shade, redraws the menu and reposts itself to keep
 * blinking. Any other action hides the menu.
 */
package app.forge

import com.dorrotia.controlapp.forge.LeftMenuView

class MenuToggleRunnable(private val menu: LeftMenuView, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                // 每 500ms 切换一次闪烁状态
                menu.darkIcons = !menu.darkIcons
                menu.refreshUi()
                menu.blinkHandler.postDelayed(MenuToggleRunnable(menu, 0), 500L)
            }
            else -> menu.hideMenu(false)
        }
    }
}
