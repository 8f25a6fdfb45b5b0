/*
 * Wraps another Drawable and forwards drawing, sizing, padding, opacity, state, level, alpha,
 * filters and tint to it. Tint, hotspot and mirroring calls go through the compat.DrawableSupport
 * helpers. The wrapper registers itself as the inner drawable's callback. Invalidate and schedule
 * requests raised by the inner drawable are therefore re-issued on the wrapper and reach whoever
 * holds the wrapper's own callback.
 */
package drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

public class DrawableWrapper extends Drawable implements Drawable.Callback {

	public Drawable wrapped;

	public DrawableWrapper(Drawable drawable) {
		// Detach the previously wrapped drawable, if any
		Drawable previous = this.wrapped;
		if(previous != null) {
			previous.setCallback(null);
		}
		this.wrapped = drawable;
		// A null drawable is stored as given. Later forwarding calls such as draw or getOpacity
		// then throw NullPointerException.
		if(drawable != null) {
			drawable.setCallback(this);
		}

	}

	public void draw(Canvas canvas) {
		this.wrapped.draw(canvas);
	}

	public final int getChangingConfigurations() {
		return this.wrapped.getChangingConfigurations();
	}

	public final Drawable getCurrent() {
		return this.wrapped.getCurrent();
	}

	public final int getIntrinsicHeight() {
		return this.wrapped.getIntrinsicHeight();
	}

	public final int getIntrinsicWidth() {
		return this.wrapped.getIntrinsicWidth();
	}

	public final int getMinimumHeight() {
		return this.wrapped.getMinimumHeight();
	}

	public final int getMinimumWidth() {
		return this.wrapped.getMinimumWidth();
	}

	public final int getOpacity() {
		return this.wrapped.getOpacity();
	}

	public final boolean getPadding(Rect rect) {
		return this.wrapped.getPadding(rect);
	}

	public final int[] getState() {
		return this.wrapped.getState();
	}

	public final Region getTransparentRegion() {
		return this.wrapped.getTransparentRegion();
	}

	/**
	 * The drawable argument is ignored. Whichever drawable asks, the wrapper invalidates itself,
	 * which passes the request up to its own callback.
	 */
	public final void invalidateDrawable(Drawable drawable) {
		this.invalidateSelf();
	}

	public final boolean isAutoMirrored() {
		return compat.DrawableSupport.MirrorOps.isAutoMirrored(this.wrapped);
	}

	public final boolean isStateful() {
		return this.wrapped.isStateful();
	}

	public final void jumpToCurrentState() {
		this.wrapped.jumpToCurrentState();
	}

	/**
	 * Each bounds change on the wrapper is copied to the inner drawable, so both draw in the same
	 * rect.
	 */
	public final void onBoundsChange(Rect rect) {
		this.wrapped.setBounds(rect);
	}

	/**
	 * Returns the inner drawable's answer, that is, whether the new level changed its appearance.
	 */
	public final boolean onLevelChange(int level) {
		return this.wrapped.setLevel(level);
	}

	/**
	 * Schedules the runnable with the wrapper, not the inner drawable, as the owner.
	 * unscheduleDrawable below does the same when it removes one.
	 */
	public final void scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
		this.scheduleSelf(runnable, when);
	}

	public final void setAlpha(int alpha) {
		this.wrapped.setAlpha(alpha);
	}

	public final void setAutoMirrored(boolean mirrored) {
		compat.DrawableSupport.MirrorOps.setAutoMirrored(this.wrapped, mirrored);
	}

	public final void setChangingConfigurations(int configs) {
		this.wrapped.setChangingConfigurations(configs);
	}

	public final void setColorFilter(ColorFilter colorFilter) {
		this.wrapped.setColorFilter(colorFilter);
	}

	public final void setDither(boolean dither) {
		this.wrapped.setDither(dither);
	}

	public final void setFilterBitmap(boolean filter) {
		this.wrapped.setFilterBitmap(filter);
	}

	public void setHotspot(float x, float y) {
		compat.DrawableSupport.HotspotTintOps.setHotspot(this.wrapped, x, y);
	}

	public void setHotspotBounds(int left, int top, int right, int bottom) {
		compat.DrawableSupport.HotspotTintOps.setHotspotBounds(this.wrapped, left, top, right, bottom);
	}

	/**
	 * Overrides the public setState without calling super. The state is therefore kept only in the
	 * inner drawable, which getState and isStateful also read.
	 */
	public boolean setState(int[] stateSet) {
		return this.wrapped.setState(stateSet);
	}

	public final void setTint(int i) {
        compat.DrawableSupport.HotspotTintOps.setTint(this.wrapped, i);
    }

	public final void setTintList(ColorStateList colorStateList) {
		compat.DrawableSupport.HotspotTintOps.setTintList(this.wrapped, colorStateList);
	}

	public final void setTintMode(PorterDuff.Mode mode) {
		compat.DrawableSupport.HotspotTintOps.setTintMode(this.wrapped, mode);
	}

	public boolean setVisible(boolean visible, boolean restart) {
		// Because || short-circuits, the inner drawable is told only when super reports no change
		// in the wrapper's own visibility.
		return super.setVisible(visible, restart) || this.wrapped.setVisible(visible, restart);
	}

	public final void unscheduleDrawable(Drawable drawable, Runnable runnable) {
		this.unscheduleSelf(runnable);
	}
}
