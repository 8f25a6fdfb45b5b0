package app.device.ui;

import android.util.Property;

import animation.EarphoneHolder;

import app.function.NoArgFunction;

import viewholder.BaseViewHolder;

/**
 * Deferred cancel of a holder; the ordinal decides which holder type the cast expects.
 */
public final class DeferredCancel implements NoArgFunction {

	public final BaseViewHolder holder;
	public final int schemeOrdinal;

	public DeferredCancel(BaseViewHolder holder, int schemeOrdinal) {
		this.schemeOrdinal = schemeOrdinal;
		this.holder = holder;
	}

    public final Object invoke() {
		int which = this.schemeOrdinal;
		BaseViewHolder target = this.holder;
		// 0 targets an EarphoneViewHolder, any other value an EarphoneHolder
		switch(which) {
		case 0:
			((EarphoneViewHolder)target).cancel();
			// Always returns null.
			return null;
		default:
			EarphoneHolder earphoneHolder = (EarphoneHolder)target;
			Property property = EarphoneHolder.ANIMATED_PROPERTY;
			earphoneHolder.cancel();
			return null;
		}
	}
}
