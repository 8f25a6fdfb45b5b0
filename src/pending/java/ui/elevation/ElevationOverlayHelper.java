/*
 * Computes the colour a surface shows at a given elevation when the theme enables elevation
 * overlays. The constructor reads the flag, the overlay, accent and surface colours, and the
 * density once. applyOverlay tints only backgrounds matching the surface colour, blending in more
 * overlay as elevation grows, plus a faint accent.
 */
package ui.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.dorrotia.controlapp.R;

import ui.theme.ThemeAttributes;

import util.image.ImageUtils;

public final class ElevationOverlayHelper
{
    /**
     * Math.round(5.1) is 5, so the accent is applied at alpha 5 of 255.
     */
    public static final int ACCENT_ALPHA = (int) Math.round(5.1);

    public final boolean enabled;

    public final float density;

    public final int accentColor;
    public final int overlayColor;
    public final int surfaceColor;

    public ElevationOverlayHelper(Context context)
    {
        this.enabled = ThemeAttributes.getBoolean(context, R.attr.elevationOverlayEnabled, false);

        int defaultOverlay = ImageUtils.resolveColor(context, R.attr.elevationOverlayColor, 0);

        this.overlayColor     = defaultOverlay;
        this.accentColor      = ImageUtils.resolveColor(context, R.attr.elevationOverlayAccentColor, 0);
        this.surfaceColor     = ImageUtils.resolveColor(context, R.attr.colorSurface, 0);

        this.density = context.getResources().getDisplayMetrics().density;
    }

    public final int applyOverlay(float viewElevation, int backgroundSurfaceColor)
    {
        // Alpha is forced to 255 before comparing, so a translucent copy of the surface colour
        // still qualifies; any other colour is returned unchanged.
        if (!enabled || ColorUtils.setAlphaComponent(backgroundSurfaceColor, 255) != surfaceColor)
        {
            return backgroundSurfaceColor;
        }

        boolean shouldShowElevationOverlay = density > 0 && viewElevation > 0;

        float overlayAlphaFraction = 0.0f;

        if (shouldShowElevationOverlay)
        {
            float elevationDp = viewElevation / density;
            // Pixels become dp, then the fraction is (4.5 ln(1 + dp) + 2) / 100. For example, 8 px
            // at density 2 is 4 dp, giving about 0.092.
            overlayAlphaFraction = ((float) Math.log1p(elevationDp) * 4.5f + 2.0f) / 100.0f;
            overlayAlphaFraction = Math.min(overlayAlphaFraction, 1f);
        }

        int originalAlpha = Color.alpha(backgroundSurfaceColor);

        int opaqueBackground = ColorUtils.setAlphaComponent(backgroundSurfaceColor, 255);
        int backgroundWithOverlay = ImageUtils.blendColor(overlayAlphaFraction, opaqueBackground, overlayColor);

        if (shouldShowElevationOverlay && accentColor != Color.TRANSPARENT)
        {
            int backgroundWithAccentOverlay = ColorUtils.setAlphaComponent(accentColor, ElevationOverlayHelper.ACCENT_ALPHA);
            backgroundWithOverlay = ColorUtils.compositeColors(backgroundWithAccentOverlay, backgroundWithOverlay);
        }

        // Blending is done on an opaque colour and the input's alpha restored at the end.
        return ColorUtils.setAlphaComponent(backgroundWithOverlay, originalAlpha);
    }
}
