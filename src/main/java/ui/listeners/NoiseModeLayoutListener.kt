/*
 * Fits the noise mode screen to its root view height once, after the first layout: the measured
 * title and mode-name heights plus dp targets for the button group, its two margins and the mode
 * images form a total. If the root is taller, the leftover goes into the group's constraints; if
 * not, the group and both images shrink by shares of the overflow, never below 70 dp and 120 dp.
 */
package ui.listeners

import android.view.ViewTreeObserver
import app.file.AppUtils
import com.dorrotia.controlapp.forge.soundeffect.ForgeSoundNoiseModeView

internal class NoiseModeLayoutListener(
    private val noiseModeView: ForgeSoundNoiseModeView
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removed first so that the resizing below, which causes further layouts, runs only once.
        noiseModeView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        val dm = noiseModeView.resources.displayMetrics

        val titleViewHeight = noiseModeView.titleTextView.height

        val buttonGroupMinHeight = AppUtils.dpToPx(dm, 70)
        val buttonGroupHeight = AppUtils.dpToPx(dm, 90)

        val buttonGroupMarginTop = AppUtils.dpToPx(dm, 5)
        val textViewsHeight = noiseModeView.modeNameTextView.height * 2 + 5

        val modeImageViewMinHeight = AppUtils.dpToPx(dm, 120)
        val modeImageViewHeight = AppUtils.dpToPx(dm, 216)

        val heightsSum =
            titleViewHeight + buttonGroupHeight + 2 * buttonGroupMarginTop + textViewsHeight + modeImageViewHeight

        // Equality counts as overflow; heightDiff is then 0 and every view is set to its full
        // target height.
        if (heightsSum < noiseModeView.rootView.height) {
            noiseModeView.updateButtonGroupConstraints(
                buttonGroupMarginTop + (noiseModeView.rootView.height - heightsSum) / 3
            )
        } else {
            noiseModeView.updateButtonGroupConstraints(buttonGroupMarginTop)

            // Content overflows: shrink the button group and mode images in proportion to their heights.
            val heightDiff = heightsSum - noiseModeView.rootView.height
            val heightSum = buttonGroupHeight + modeImageViewHeight

            val buttonGroupHeightChange = heightDiff * buttonGroupHeight / heightSum

            if (buttonGroupHeightChange <= buttonGroupHeight - buttonGroupMinHeight) {
                noiseModeView.setViewHeight(
                    noiseModeView.buttonGroup,
                    buttonGroupHeight - buttonGroupHeightChange
                )

                // Rounding can leave a pixel over: heightDiff 61 with 90 and 216 takes 17 and 43,
                // which is 60 in all.
                val newModeImageViewHeight = modeImageViewHeight -
                        heightDiff * modeImageViewHeight / heightSum

                noiseModeView.setViewHeight(noiseModeView.modeImageView1, newModeImageViewHeight)
                noiseModeView.setViewHeight(noiseModeView.modeImageView2, newModeImageViewHeight)
            } else {
                noiseModeView.setViewHeight(noiseModeView.buttonGroup, buttonGroupMinHeight)

                val modeImageViewHeightChange = heightDiff - (buttonGroupHeight - buttonGroupMinHeight)

                // Past the group's 20 dp of slack, the rest comes off the images, which stop at
                // their minimum even if some overflow remains.
                val newModeImageViewHeight =
                    if (modeImageViewMinHeight < modeImageViewHeight - modeImageViewHeightChange)
                        modeImageViewHeight - modeImageViewHeightChange
                    else
                        modeImageViewMinHeight

                noiseModeView.setViewHeight(noiseModeView.modeImageView1, newModeImageViewHeight)
                noiseModeView.setViewHeight(noiseModeView.modeImageView2, newModeImageViewHeight)
            }
        }
    }
}
