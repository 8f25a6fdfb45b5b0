package ui.dialogs;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.dorrotia.controlapp.ui.GamingModeSwitch;

/**
 * Gives the music and gaming title views of a {@link GamingModeSwitch} the width of the wider one.
 */
public final class GamingModeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final GamingModeSwitch switchView;

    public GamingModeLayoutListener(GamingModeSwitch switchView) {
        this.switchView = switchView;
    }

    @Override
    public final void onGlobalLayout() {

        final int musicTitleWidth = switchView.musicTitleView.getWidth();
        final int gamingTitleWidth = switchView.gamingTitleView.getWidth();

        // Only the narrower title is widened, so equal widths change nothing and repeated layout
        // passes settle. Widths 80 and 120 set the music title to 120.
        if (musicTitleWidth < gamingTitleWidth) {

            // Update title width for music mode
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)switchView.musicTitleView.getLayoutParams();
            layoutParams.width = gamingTitleWidth;
            switchView.musicTitleView.setLayoutParams(layoutParams);

        } else if (musicTitleWidth > gamingTitleWidth) {

            // Update title width for gaming mode
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)switchView.gamingTitleView.getLayoutParams();
            layoutParams.width = musicTitleWidth;
            switchView.gamingTitleView.setLayoutParams(layoutParams);

        }

    }
}
