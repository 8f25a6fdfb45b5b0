/*
 * Sizes the leakthrough screen once, after its first layout, so that its title, button group, two
 * mode-name lines and two mode images fit the root view's height. Measured title and text heights
 * plus dp targets for the group, its margins and the images form a total; spare height widens the
 * group spacing, while overflow shrinks the group and both images in proportion, each kept at its
 * minimum or above.
 */
package ui.listeners

import android.view.ViewTreeObserver
import app.file.AppUtils
import com.dorrotia.controlapp.forge.soundeffect.ForgeSoundLeakthroughView

class LeakthroughLayoutListener(
    private val leakthroughView: ForgeSoundLeakthroughView
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Unregistering first makes the sizing run only once; the height changes below cause
        // further layouts that would call it again.
        leakthroughView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        val dm = leakthroughView.resources.displayMetrics

        val titleViewHeight = leakthroughView.titleTextView.height

        val buttonGroupMinHeight = AppUtils.dpToPx(dm, 70)
        val buttonGroupHeight = AppUtils.dpToPx(dm, 90)

        val buttonGroupMarginTop = AppUtils.dpToPx(dm, 5)
        // The + 5 is in raw pixels and is not converted from dp.
        val textViewsHeight = leakthroughView.modeNameTextView.height * 2 + 5

        val modeImageViewMinHeight = AppUtils.dpToPx(dm, 120)
        val modeImageViewHeight = AppUtils.dpToPx(dm, 216)

        val heightsSum =
            titleViewHeight + buttonGroupHeight + 2 * buttonGroupMarginTop + textViewsHeight + modeImageViewHeight

        if (heightsSum < leakthroughView.rootView.height) {
            leakthroughView.applySpacing(
                buttonGroupMarginTop + (leakthroughView.rootView.height - heightsSum) / 3
            )
        } else {
            leakthroughView.applySpacing(buttonGroupMarginTop)

            // Content overflows: shrink the button group and mode images in proportion to their heights.
            val heightDiff = heightsSum - leakthroughView.rootView.height
            val heightSum = buttonGroupHeight + modeImageViewHeight

            // Shares are rounded down: group 90, images 216 and heightDiff 34 give heightSum 306,
            // so the group loses 10 (to 80) and the images lose 24 (to 192).
            val buttonGroupHeightChange = heightDiff * buttonGroupHeight / heightSum

            if (buttonGroupHeightChange <= buttonGroupHeight - buttonGroupMinHeight) {
                leakthroughView.setViewHeight(
                    leakthroughView.buttonGroup,
                    buttonGroupHeight - buttonGroupHeightChange
                )

                val newModeImageViewHeight = modeImageViewHeight -
                        heightDiff * modeImageViewHeight / heightSum

                leakthroughView.setViewHeight(leakthroughView.modeImageView1, newModeImageViewHeight)
                leakthroughView.setViewHeight(leakthroughView.modeImageView2, newModeImageViewHeight)
            } else {
                leakthroughView.setViewHeight(leakthroughView.buttonGroup, buttonGroupMinHeight)

                val modeImageViewHeightChange = heightDiff - (buttonGroupHeight - buttonGroupMinHeight)

                val newModeImageViewHeight =
                    if (modeImageViewMinHeight < modeImageViewHeight - modeImageViewHeightChange)
                        modeImageViewHeight - modeImageViewHeightChange
                    else
                        modeImageViewMinHeight

                leakthroughView.setViewHeight(leakthroughView.modeImageView1, newModeImageViewHeight)
                leakthroughView.setViewHeight(leakthroughView.modeImageView2, newModeImageViewHeight)
            }
        }
    }
}
