/*
 * Global layout listener that steps DevicePrimaryActivity's equalizer layout through fixed spacing
 * levels until it fits above an anchor view. On each pass where the preference view still reaches
 * the anchor's bottom, it advances the activity's lastSelectedIndex. It then rebuilds the root
 * ConstraintLayout's margins and the equalizer's aspect ratio from that index in the activity's
 * static tables. Applying the constraints causes another layout pass. Once the view fits or the
 * index reaches 3, the listener unregisters itself.
 */
package app.listeners2;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dorrotia.controlapp.DevicePrimaryActivity;
import com.dorrotia.controlapp.R;

import app.file.AppUtils;

public final class EqualizerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * lastSelectedIndex on the activity is the shared step counter, which this listener reads and
     * increments.
     */
    private final DevicePrimaryActivity activity;
    private final View preferenceView;
    private final View anchorView;

    public EqualizerLayoutListener(DevicePrimaryActivity activity, View preferenceView,View anchorView) {
        this.activity = activity;
        this.preferenceView = preferenceView;
        this.anchorView = anchorView;
    }

    @Override
    public final void onGlobalLayout() {
        DevicePrimaryActivity activity = this.activity;
        // Tighten the spacing one step per layout pass while the view still reaches the anchor's bottom.
        if (activity.lastSelectedIndex < 3 && this.preferenceView.getBottom() >= this.anchorView.getBottom()) {
            // i is at most 3, so each table must hold at least four entries. Starting from 0, at
            // most three steps are applied.
            int i = activity.lastSelectedIndex + 1;
            activity.lastSelectedIndex = i;
            Resources resources = activity.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            ConstraintLayout rootView = activity.findViewById(R.id.rootView);
            ConstraintSet eta = new ConstraintSet();
            // Cloning copies the current constraints, so only the connections set below change
            // when the set is applied.
            eta.clone(rootView);
            // Side constants 3 and 4 are ConstraintSet.TOP and BOTTOM. Each call ties one view's
            // edge to the opposite edge of another with a margin converted from dp to pixels.
            eta.connect(R.id.equalizerView, 3, R.id.gamingModeSwitch, 4, AppUtils.dpToPx(displayMetrics, DevicePrimaryActivity.dotSizes[i]));
            eta.connect(R.id.equalizerFrequencyTitleGroup, 4, R.id.equalizerPresetDropdownButton, 3, AppUtils.dpToPx(displayMetrics, DevicePrimaryActivity.dotSpacings[i]));
            eta.connect(R.id.equalizerPresetDropdownButton, 4, R.id.surroundGroup, 3, AppUtils.dpToPx(displayMetrics, DevicePrimaryActivity.dotColors[i]));
            eta.connect(R.id.surroundGroup, 4, R.id.hearThroughGroup, 3, AppUtils.dpToPx(displayMetrics, DevicePrimaryActivity.barWidths[i]));
            String ratio = DevicePrimaryActivity.aspectRatios[i];
            eta.getConstraint(R.id.equalizerView).layout.dimensionRatio = ratio;
            eta.applyTo(rootView);
        } else {
            // Removed from the anchor's observer, so it has to be registered on that same observer
            // or it keeps being called.
            this.anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
