/*
 * Base creator whose stream and resource paths copy the font bytes into a cache file, load a
 * Typeface from that file's path and then delete the file. They return null if the file cannot be
 * made or written, or if loading throws. Style matching picks the candidate closest to the
 * requested bold and italic bits; the font-info and font-file methods throw.
 */
package typeface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import app.dispatch.FontRequest;
import fontprovider.FontFile;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * For creating a new Typeface from a font blob using API specific methods.
 */
public class TypefaceCreator {

    public TypefaceCreator() {
        new ConcurrentHashMap<>();
    }

    public interface StyleAccessor<T> {
        public int getWeight(T o);
        public boolean isItalic(T o);
    }

    /**
     * Weight distance counts double and an italic mismatch adds only 1, so weight dominates. For a
     * target of 400 upright, a 400 italic font scores 1 and a 500 upright font scores 200, so the
     * italic one wins. Ties keep the first candidate, and an empty array returns null.
     */
    public static <T> T selectBestMatch(T[] array, int typefaceStyle,
                                        StyleAccessor<T> accessor) {
        final boolean targetBold = (typefaceStyle & Typeface.BOLD) != 0;
        final boolean targetItalic = (typefaceStyle & Typeface.ITALIC) != 0;
        final int targetWeight = targetBold ? 700 : 400;
        T match = null;
        int matchScore = Integer.MAX_VALUE;
        for (final T candidate: array) {
            final int weightDistance =
                    Math.abs(accessor.getWeight(candidate) - targetWeight) * 2;
            final int italicBias = accessor.isItalic(candidate) == targetItalic ? 0 : 1;
            final int score = weightDistance + italicBias;
            if (match == null || matchScore > score) {
                match = candidate;
                matchScore = score;
            }
        }
        return match;
    }

    public Typeface createFromInputStream(Context context, InputStream is) {
        final File tmpFile = EarphoneHeightReader.createCacheFile(context);
        if (tmpFile == null) return null;
        try {
            if (!EarphoneHeightReader.writeStreamToFile(tmpFile, is)) return null;
            return Typeface.createFromFile(tmpFile.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The cache file is deleted on every path once it exists, including the early return
            // when writing fails.
            tmpFile.delete();
        }
    }

    public Typeface createFromResource(Context context, Resources resources, int id, String path,
                                       int style) {
        final File tmpFile = EarphoneHeightReader.createCacheFile(context);
        if (tmpFile == null) return null;
        try {
            if (!EarphoneHeightReader.writeResourceToFile(tmpFile, resources, id)) return null;
            return Typeface.createFromFile(tmpFile.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            tmpFile.delete();
        }
    }

    public FontFile matchFont(int typefaceStyle, FontFile[] fonts) {
        return selectBestMatch(fonts, typefaceStyle, new BoxWidthReader());
    }

    public Typeface createFromFontInfo(Context context, FontRequest.FontFamilyResult result, Resources resources, int style) {
        // throw null raises a NullPointerException; Api29TypefaceCreator overrides both this and
        // createFromFontFiles.
        throw null;
    }

    public Typeface createFromFontFiles(Context context, FontFile[] fonts, int style) {
        throw null;
    }
}
