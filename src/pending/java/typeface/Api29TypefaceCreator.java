/*
 * Builds Typefaces through the platform Font and FontFamily builders. Each font source becomes a
 * Font, the Fonts are gathered into one FontFamily, and a CustomFallbackBuilder produces the
 * Typeface. For multi-font families the style comes from selectBestFont, which scores every font
 * with styleDistance against the requested bold and italic bits. A source that fails with
 * IOException is skipped; an empty family or any other exception yields null. The stream path and
 * the font-file matching path of the base class throw a RuntimeException here.
 */
package typeface;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.ParcelFileDescriptor;

import app.dispatch.FontRequest;
import fontprovider.FontFile;

import java.io.IOException;
import java.io.InputStream;

public final class Api29TypefaceCreator extends TypefaceCreator {

    /**
     * The family must hold at least one font, since font 0 is the starting match. Ties keep the
     * earlier font, because only a strictly lower score replaces it.
     */
    public static Font selectBestFont(FontFamily family, int typefaceStyle) {
        final boolean targetBold = (typefaceStyle & Typeface.BOLD) != 0;
        final boolean targetItalic = (typefaceStyle & Typeface.ITALIC) != 0;
        // Bold maps to weight 700 and anything else to 400.
        final int targetWeight = targetBold ? 700 : 400;
        final FontStyle targetStyle = new FontStyle(targetWeight, targetItalic ?
                FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);
        Font bestMatch = family.getFont(0);
        int bestScore = styleDistance(targetStyle, bestMatch.getStyle());
        for (int i = 1; i < family.getSize(); ++i) {
            final Font candidate = family.getFont(i);
            final int score = styleDistance(targetStyle, candidate.getStyle());
            if (score < bestScore) {
                bestScore = score;
                bestMatch = candidate;
            }
        }
        return bestMatch;
    }

    /**
     * Each 100 of weight gap costs 1 and a slant mismatch costs 2, with integer division dropping
     * gaps under 100. For example, a target of 700 upright scores 3 + 2 = 5 against 400 italic and
     * 2 against 500 upright, so the 500 wins.
     */
    public static int styleDistance(FontStyle fontStyle, FontStyle requestedStyle) {
        return Math.abs(fontStyle.getWeight() - requestedStyle.getWeight()) / 100
                + (fontStyle.getSlant() == requestedStyle.getSlant() ? 0 : 2);
    }

    @Override
    public Typeface createFromResource(Context context, Resources resources, int id, String path,
                                       int style) {
        try {
            // The resulting Typeface takes its style from the built font's own style.
            final Font font = new Font.Builder(resources, id).build();
            FontFamily family = new FontFamily.Builder(font).build();
            return new Typeface.CustomFallbackBuilder(family).setStyle(font.getStyle()).build();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Typeface createFromInputStream(Context context, InputStream is) {
        // Always throws; matchFont below does the same.
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Override
    public FontFile matchFont(int typefaceStyle, FontFile[] fonts) {
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Override
    public Typeface createFromFontInfo(Context context, FontRequest.FontFamilyResult result, Resources resources, int style) {
        try {
            final FontRequest.FontInfo[] fonts = result.fonts;
            FontFamily.Builder familyBuilder = null;
            for (final FontRequest.FontInfo font : fonts) {
                try {
                    Font.Builder fontBuilder = new Font.Builder(resources, font.resourceId)
                            .setWeight(font.weight)
                            .setSlant(font.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(font.ttcIndex)
                            .setFontVariationSettings(font.axes);
                    final Font newFont = fontBuilder.build();
                    if (familyBuilder == null) {
                        familyBuilder = new FontFamily.Builder(newFont);
                    } else {
                        familyBuilder.addFont(newFont);
                    }
                } catch (IOException e) { }
            }
            // Null when no font could be built, including when the fonts array is empty.
            if (familyBuilder == null) {
                return null;
            }
            FontFamily family = familyBuilder.build();
            final Typeface.CustomFallbackBuilder builder = new Typeface.CustomFallbackBuilder(family).setStyle(
                    selectBestFont(family, style).getStyle());
            return builder.build();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Typeface createFromFontFiles(Context context, FontFile[] fonts, int style) {
        final ContentResolver resolver = context.getContentResolver();
        try {
            FontFamily.Builder builder = null;
            for (final FontFile font : fonts) {
                try {
                    // Each file is opened read-only through the ContentResolver. A null descriptor
                    // is skipped, and the finally block closes any opened descriptor after its
                    // Font is built.
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(font.uri, "r", null);
                    try {
                        if (pfd == null) continue;
                        final Font newFont = new Font.Builder(pfd)
                                .setWeight(font.weight)
                                .setSlant(font.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                                .setTtcIndex(font.ttcIndex)
                                .build();
                        if (builder == null) {
                            builder = new FontFamily.Builder(newFont);
                        } else {
                            builder.addFont(newFont);
                        }
                    } finally {
                        if (pfd != null) {
                            pfd.close();
                        }
                    }
                } catch (IOException e) { }
            }
            if (builder == null) {
                return null;
            }
            FontFamily family = builder.build();
            return new Typeface.CustomFallbackBuilder(family).setStyle(
                    selectBestFont(family, style).getStyle()).build();
        } catch (Exception e) {
            return null;
        }
    }
}
