package animation;

import com.airbnb.lottie.LottieAnimationView;

public final class DelayedHide implements Runnable {

	public final EarphoneHolder mochiViewHolder;
	public final int schemeOrdinal;

	public DelayedHide(final EarphoneHolder holder, final int schemeOrdinal) {
		this.schemeOrdinal = schemeOrdinal;
		this.mochiViewHolder = holder;
	}

    public final void run() {
        final int which = this.schemeOrdinal;
        final EarphoneHolder holder = this.mochiViewHolder;
        switch (which) {
            case 0:
                holder.state.device.connect();
                return;
            default:
                // Retry shortly while a TWS pair has no firmware version yet
                if (Boolean.TRUE.equals(holder.state.device.getTwsStatus()) && holder.state.device.getFirmwareVersion() == null) {
                    // Posts itself again with ordinal 1 every 50 ms until the version is known or
                    // the TWS status is no longer true.
                    holder.handler.postDelayed(new DelayedHide(holder, 1), 50L);
                } else {
                    // The flags are set before the view is hidden and the click fires, so the
                    // click handler sees them.
                    holder.connectStarted = false;
                    holder.busy = true;
                    final LottieAnimationView view = holder.mochiView;
                    if (view.isAnimating()) {
                        view.cancelAnimation();
                        // 4 is View.INVISIBLE, so the view keeps its layout space.
                        view.setVisibility(4);
                    }

                    holder.frameImageView.callOnClick();
                }
        }
    }
}
