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
			// Ordinal 0 connects the device at once.
			holder.model.device.connect();
			return;
		case 2:
			// Polls every 50 ms while a TWS pair has no firmware version yet, then opens the device
			// as a tap on the frame would.
			if (Boolean.TRUE.equals(holder.model.device.getTwsConnected()) && holder.model.device.getGetFirmwareVersion() == null) {
				holder.handler.postDelayed(new DelayedTask(holder, 2), 50L);
				return;
			}
			holder.syncStarted = false;
			holder.wasShown = true;
			holder.hideLoading();
			holder.frameImageView.callOnClick();
			return;
		default:
			// Any other ordinal acts later, through a task posted 50 ms ahead on the holder's
			// handler.
			holder.handler.postDelayed(new DelayedTask(holder, 2), 50L);
		}
	}
}
