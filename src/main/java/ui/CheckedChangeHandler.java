/*
 * Switches a RennorioResultActivity's equalizer between stored levels and default gains when a
 * compound button is toggled. Checking it tints the equalizer view gold and applies each stored
 * level to the session band by band. Unchecking it clears the tint and restores the session's
 * default gains.
 */
package ui;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.rennorio.RennorioResultActivity;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
	public final int mode;
	public final KeyEvent.Callback target;

	public CheckedChangeHandler(KeyEvent.Callback target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int mode = this.mode;
		KeyEvent.Callback target = this.target;
		// Every mode casts target to RennorioResultActivity, so a wrong target type throws
		// ClassCastException.
		switch (mode) {
			default:
				RennorioResultActivity activity = (RennorioResultActivity) target;
				if (isChecked) {
					activity.equalizerView.setModeTint(activity.getColor(R.color.gold));
					// Band i receives levels[i], and the loop returns once every entry has been
					// applied.
					for (int i = 0; ; i++) {
						byte[] levels = activity.levels;
						if (i >= levels.length) {
							return;
						}
						activity.session.setGain(i, levels[i]);
					}
				} else {
					activity.equalizerView.setModeTint(-1);
					activity.session.setGains(activity.session.getDefaultGains2());
				}
		}
	}
}
