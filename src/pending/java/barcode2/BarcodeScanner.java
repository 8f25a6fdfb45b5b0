/*
 * Wraps a BarhopperV3 recognizer for barcode detection. The constructor copies two settings from a
 * z_2 into one RecognitionOptions instance, which every detect call reuses. detect hands an image
 * buffer, the info's d and e values and those options to the recognizer, picking the call that
 * fits how the buffer stores its bytes. parseResult builds an l_2 from a decoded q_2 plus the
 * first capture group the regex finds in a text.
 */
package barcode2;

import android.content.Context;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.h0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.l_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.z_2;
import com.google.android.libraries.barhopper.BarhopperV3;
import com.google.android.libraries.barhopper.RecognitionOptions;

import d9.q_2;

import f6.n_2;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BarcodeScanner extends h0_2 {
    public final RecognitionOptions options = new RecognitionOptions();
    public static final int[] scanSizes = new int[] {5, 7, 7, 7, 5, 5};
    public static final double[][] scaleTable = new double[][] {{0.075, 1.0}, {0.1, 1.0}, {0.125, 1.0}, {0.2, 2.0}, {0.2, 0.5}, {0.15, 1.0}, {0.2, 1.0}, {0.25, 1.0}, {0.35, 2.0}, {0.35, 0.5}, {0.35, 3.0}, {0.35, 0.3333}, {0.3, 1.0}, {0.4, 1.0}, {0.5, 1.0}, {0.5, 2.0}, {0.5, 0.5}, {0.5, 3.0}, {0.5, 0.3333}, {0.6, 1.0}, {0.8, 1.0}, {1.0, 1.0}, {0.65, 2.0}, {0.65, 0.5}, {0.65, 3.0}, {0.65, 0.3333}, {1.0, 1.0}, {0.8, 2.0}, {0.8, 0.5}, {0.8, 3.0}, {0.8, 0.3333}, {1.0, 1.0}, {0.95, 2.0}, {0.95, 0.5}, {0.95, 3.0}, {0.95, 0.3333}};

    /**
     * Not set by this class; it must be assigned before detect runs, since detect calls methods on
     * it.
     */
    public BarhopperV3 barhopper;

    public final Context context;

    public BarcodeScanner(Context context, final z_2 options) {
        this.context = context;

        this.options.a(options.a);
        this.options.b(options.d);
    }

    /**
     * Returns null when barcode or text is null. Otherwise the regex is compiled on each call and
     * must define at least one group, because group(1) is read after a successful find. With no
     * match, the last l_2 argument is null.
     */
    public static l_2 parseResult(final q_2 barcode, final String text, final String regex) {
        l_2 result = null;

        if (barcode != null && text != null) {
            final Pattern pattern = Pattern.compile(regex);
            final Matcher matcher = pattern.matcher(text);

            result = new l_2(barcode.B(), barcode.z(), barcode.w(), barcode.x(), barcode.y(), barcode.A(), barcode.E(), matcher.find() ? matcher.group(1) : null);
        }

        return result;
    }

    public final d9.a_2 detect(final ByteBuffer buffer, final r0_2 info) {
        d9.a_2 result;

        final BarhopperV3 barhopper = this.barhopper;

        n_2.e(barhopper);
        n_2.e(buffer);

        // A direct buffer has no reachable array, so it goes to the buffer-taking call.
        if (buffer.isDirect()) {
            result = barhopper.c(info.d, info.e, buffer, this.options);
        } else if (buffer.hasArray() && buffer.arrayOffset() == 0) {
            result = barhopper.i(info.d, info.e, buffer.array(), this.options);
        } else {
            // Copies position to limit; get advances the buffer's position to its limit, so the
            // caller's buffer is consumed.
            final byte[] array = new byte[buffer.remaining()];

            buffer.get(array);
            result = barhopper.i(info.d, info.e, array, this.options);
        }

        return result;
    }
}
