package app.device.ui;

public final class DelayedTask implements Runnable {

	public final EarphoneViewHolder groups;
	public final int schemeOrdinal;

	public DelayedTask(EarphoneViewHolder holder, int schemeOrdinal) {
		this.schemeOrdinal = schemeOrdinal;
		this.groups = holder;
	}

	public final void run() {
		int which = this.schemeOrdinal;
		EarphoneViewHolder holder = this.groups;
		switch(which) {
		case 0:
			// Ordinal 0 starts the animator at once.
			holder.model.animator.start();
			return;
		default:
			// Any other ordinal acts later, through a task posted 50 ms ahead on the holder's
			// handler.
			holder.handler.postDelayed(new androidx.activity.b_2(27, holder), 50L);
		}
	}
}
