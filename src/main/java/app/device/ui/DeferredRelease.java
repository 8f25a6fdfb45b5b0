/*
 * Holds a view holder and an ordinal so that a later no-argument call runs one of two holder
 * methods. invoke casts the stored holder to the type the ordinal selects and returns null in both
 * branches.
 */
package app.device.ui;

import android.util.Property;

import animation.EarphoneHolder;

import app.function.NoArgFunction;

import devicelist.BaseViewHolder;

public final class DeferredRelease implements NoArgFunction {

	public final BaseViewHolder holder;
	public final int schemeOrdinal;

	public DeferredRelease(BaseViewHolder holder, int schemeOrdinal) {
		this.schemeOrdinal = schemeOrdinal;
		this.holder = holder;
	}

	/**
	 * A holder whose runtime type does not match the ordinal makes the cast throw
	 * ClassCastException.
	 */
	public final Object invoke() {
		int which = this.schemeOrdinal;
		BaseViewHolder target = this.holder;
		// 0 targets an EarphoneViewHolder, any other value an EarphoneHolder
		switch(which) {
		case 0:
			((EarphoneViewHolder)target).refreshButtons();
			return null;
		default:
			EarphoneHolder earphoneHolder = (EarphoneHolder)target;
			Property property = EarphoneHolder.rootHeightProperty;
			earphoneHolder.animateToState();
			return null;
		}
	}
}
