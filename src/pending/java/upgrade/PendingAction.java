/*
 * Pairs a Runnable, given as a ResultPoster, with a listener given as a MultiDispatchListener.
 */
package upgrade;

import app.callback.MultiDispatchListener;

import app.vendor.ResultPoster;

public final class PendingAction {
	public final Runnable runnable;
	public final Listener listener;

	public PendingAction(ResultPoster runnable, MultiDispatchListener listener) {
		this.runnable = runnable;
		this.listener = listener;
	}

	public interface Listener {
	}
}
