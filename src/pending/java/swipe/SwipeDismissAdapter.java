package swipe;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import app.view.h0_2;
import app.view.x_2;

import g1.k_2;

import java.util.WeakHashMap;

public final class SwipeDismissAdapter implements k_2 {
	public final SwipeDismissBehavior behavior;

	public SwipeDismissAdapter(SwipeDismissBehavior behavior) {
		this.behavior = behavior;
	}

	@Override
	public final boolean a(View view) {
		SwipeDismissBehavior behavior = this.behavior;
		if (behavior.s(view)) {
			WeakHashMap<View, h0_2> viewProperties = x_2.a;
			boolean moveLeft = false;
			boolean isRtl = x_2.e_2.d(view) == 1;
			int direction = behavior.d;
			// Direction 0 moves toward the end edge and 1 toward the start edge, resolved against
			// layout direction; any other value moves right.
			if ((direction == 0 && isRtl) || (direction == 1 && !isRtl)) {
				moveLeft = true;
			}
			int width = view.getWidth();
			if (moveLeft) {
				width = -width;
			}
			// Shifted by a full width and made transparent, then handed to the dismiss listener;
			// this happens only when s(view) accepts the view.
			view.offsetLeftAndRight(width);
			view.setAlpha(0.0f);
			if (behavior.getListener() != null) {
				behavior.getListener().onDismiss(view);
			}
			return true;
		}
		return false;
	}
}
