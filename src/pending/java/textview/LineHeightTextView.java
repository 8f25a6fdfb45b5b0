/*
 * Sets a text view's line height from its own attributes or, if they give none, from its text
 * appearance, whenever b_2.b reports textAppearanceLineHeightEnabled. The constructor and
 * setTextAppearance both read the size with getLineHeightAttr at indices 1 and 2, and
 * applyStyleLineHeight applies it.
 */
package textview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.e0_2;

import c8.a_2;
import s7.b_2;

import com.dorrotia.controlapp.R;

/**
 * Text view that applies the line height of its text appearance when the theme enables it.
 */
public final class LineHeightTextView extends e0_2 {

	public LineHeightTextView(Context context, AttributeSet attrs) {
		super(a_2.a(context, attrs, android.R.attr.textViewStyle, 0), attrs, android.R.attr.textViewStyle);
		Context themedContext = getContext();
		if (b_2.b(themedContext, R.attr.textAppearanceLineHeightEnabled, true)) {
			Resources.Theme theme = themedContext.getTheme();
			TypedArray viewAttributes =
					theme.obtainStyledAttributes(attrs, r6.e0_2.I, android.R.attr.textViewStyle, 0);
			int indexLineHeight =
					getLineHeightAttr(
							themedContext, viewAttributes,
							1, 2
					);
			viewAttributes.recycle();
			boolean isEnabledLineHeight = indexLineHeight != -1;
			// A value of -1 means the view set no line height, so the text appearance referenced
			// at index 0 supplies it.
			if (!isEnabledLineHeight) {
				TypedArray appearanceAttributes =
						theme.obtainStyledAttributes(attrs, r6.e0_2.I, android.R.attr.textViewStyle, 0);
				int ap = appearanceAttributes.getResourceId(0, -1);
				appearanceAttributes.recycle();
				if (ap != -1) applyStyleLineHeight(ap, theme);
			}
		}
	}

	public static int getLineHeightAttr(Context context, TypedArray attributes, int... attrs) {
		int attr = -1;
		// Tries the indices in order and stops at the first non-negative size. Example: if index 1
		// is unset it gives -1 and index 2 is tried; if both are unset, -1 is returned.
		for (int i = 0; i < attrs.length && attr < 0; i++) {
			int index = attrs[i];
			TypedValue value = new TypedValue();
			// A theme attribute reference is resolved against the context's theme
			if (attributes.getValue(index, value) && value.type == 2) {
				TypedArray second = context.getTheme().obtainStyledAttributes(new int[]{value.data});
				attr = second.getDimensionPixelSize(0, -1);
				second.recycle();
			} else {
				attr = attributes.getDimensionPixelSize(index, -1);
			}
		}
		return attr;
	}

	public final void applyStyleLineHeight(int textStyleAttributeId, Resources.Theme theme) {
		TypedArray style = theme.obtainStyledAttributes(textStyleAttributeId, r6.e0_2.H);
		int lineHeight = getLineHeightAttr(getContext(), style, 1, 2);
		style.recycle();

		// A negative result means neither index gave a size, so the current line height is kept.
		if (lineHeight >= 0) {
			setLineHeight(lineHeight);
		}
	}

	@Override
	public final void setTextAppearance(Context context, int textStyleAttributeId) {
		super.setTextAppearance(context, textStyleAttributeId);
		if (b_2.b(context, R.attr.textAppearanceLineHeightEnabled, true))
			applyStyleLineHeight(textStyleAttributeId, context.getTheme());
	}
}
