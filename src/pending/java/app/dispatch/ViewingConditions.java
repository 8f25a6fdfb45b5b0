/*
 * Holds one set of colour-appearance viewing parameters and builds a single shared DEFAULT once,
 * at class load, from the white point, XYZ-to-RGB matrix and gray luminance that ByteUtils
 * supplies. The static block converts white to RGB, works out a clamped degree of adaptation, a
 * luminance adaptation factor and background factors, and then feeds these into the adapted white
 * response.
 */
package app.dispatch;

import app.codec2.ByteUtils;

public final class ViewingConditions {
    public static final ViewingConditions DEFAULT;
    public final float adaptingLuminance;
    public final float achromaticResponse;
    public final float backgroundInduction;
    public final float chromaticInduction;
    public final float surroundFactor;
    public final float adaptationFactor;
    public final float[] adaptedWhiteRgb;
    public final float backgroundRatio;
    public final float backgroundRootFourth;
    public final float brightnessFactor;

    /**
     * Arguments are stored as given, and the static block decides which computed value goes to
     * which field: fl goes to backgroundRatio, fl^0.25 to backgroundRootFourth and z to
     * brightnessFactor.
     */
    public ViewingConditions(
            float adaptingLuminance,
            float achromaticResponse,
            float backgroundInduction,
            float chromaticInduction,
            float surroundFactor,
            float adaptationFactor,
            float[] adaptedWhiteRgb,
            float backgroundRatio,
            float backgroundRootFourth,
            float brightnessFactor) {
        this.adaptingLuminance = adaptingLuminance;
        this.achromaticResponse = achromaticResponse;
        this.backgroundInduction = backgroundInduction;
        this.chromaticInduction = chromaticInduction;
        this.surroundFactor = surroundFactor;
        this.adaptationFactor = adaptationFactor;
        // The array is kept by reference, so any change to the caller's array shows through this
        // field.
        this.adaptedWhiteRgb = adaptedWhiteRgb;
        this.backgroundRatio = backgroundRatio;
        this.backgroundRootFourth = backgroundRootFourth;
        this.brightnessFactor = brightnessFactor;
    }

    // Derives the default conditions from the white point and the background luminance.
    static {
        float[] whitePoint = ByteUtils.whitePoint;
        float luminance = (float) ((ByteUtils.grayLuminance() * 63.66197723675813) / 100.0);
        float[][] matrix = ByteUtils.xyzToRgb;
        float whiteX = whitePoint[0];
        float[] row0 = matrix[0];
        // The white point is put into RGB by taking the dot product of each matrix row with its X,
        // Y and Z.
        float rW = (row0[2] * whitePoint[2]) + ((row0[1] * whitePoint[1]) + (row0[0] * whiteX));
        float gW = (matrix[1][2] * whitePoint[2]) + ((matrix[1][1] * whitePoint[1]) + (matrix[1][0] * whitePoint[0]));
        float whiteZ = whitePoint[2];
        float[] row2 = matrix[2];
        float bW = (whiteZ * row2[2]) + ((whitePoint[1] * row2[1]) + (whitePoint[0] * row2[0]));
        float adaptation = 1.0f;
        // Both tests compare constants and are true, so exponent is 0.59 and surroundOffset is
        // 0.1, which makes surround 0.69.
        float exponent = 0.9f <= 1.0f ? 0.59f : 0.525f;
        float surroundOffset = 0.9f <= 1.0f ? 0.100000046f : 0.12999998f;
        float surround = (surroundOffset + exponent) * 1.0f;
        // At luminance 0 this gives 1 - exp(-42/92)/3.6 ≈ 1 - 0.634/3.6 ≈ 0.824, and the checks
        // below keep the result in [0, 1].
        float degree = 1.0f - (((float) Math.exp((-luminance - 42.0f) / 92.0f)) * (1.0f / 3.6f));
        double degreeValue = degree;
        if (degreeValue > 1.0d) {
            degree = 1.0f;
        } else if (degreeValue < 0.0d) {
            degree = 0.0f;
        }
        // Each channel moves from 1 at degree 0 to 100 over the white's channel at degree 1, so a
        // white channel of 100 gives 1 at any degree.
        float[] rgbD =
                new float[] {
                    ((100.0f / rW) * degree) + 1.0f - degree,
                    ((100.0f / gW) * degree) + 1.0f - degree,
                    ((100.0f / bW) * degree) + 1.0f - degree
                };
        float k = 1.0f / ((5.0f * luminance) + 1.0f);
        float k4 = k * k * k * k;
        float k4F = 1.0f - k4;
        // With k = 1/(5L+1), fl adds k^4·L to 0.1·(1-k^4)²·cbrt(5L), so at L = 0 both k and k^4
        // are 1 and fl is 0.
        float fl = (0.1f * k4F * k4F * ((float) Math.cbrt(luminance * 5.0d))) + (k4 * luminance);
        // n is the gray luminance over the white's Y value, and it sets nbb = 0.725 / n^0.2 and z
        // = 1.48 + sqrt(n).
        float n = ByteUtils.grayLuminance() / whitePoint[1];
        float z = ((float) Math.sqrt(n)) + 1.48f;
        float nbb = 0.725f / ((float) Math.pow(n, 0.2d));
        float[] rgbA = new float[3];
        rgbA[0] = (float) Math.pow((rgbD[0] * fl * rW) / 100.0d, 0.42d);
        rgbA[1] = (float) Math.pow((rgbD[1] * fl * gW) / 100.0d, 0.42d);
        rgbA[2] = (float) Math.pow((rgbD[2] * fl * bW) / 100.0d, 0.42d);
        // The second argument compresses each channel as 400x/(x+27.13), weights the results 2·R +
        // G + 0.05·B and scales the sum by nbb; nbb is also passed for each of the next two
        // fields.
        DEFAULT =
                new ViewingConditions(
                        n,
                        ((((400.0f * rgbA[2]) / (rgbA[2] + 27.13f)) * 0.05f)
                                        + ((((400.0f * rgbA[0]) / (rgbA[0] + 27.13f)) * 2.0f)
                                                + ((400.0f * rgbA[1]) / (rgbA[1] + 27.13f))))
                                * nbb,
                        nbb,
                        nbb,
                        surround,
                        adaptation,
                        rgbD,
                        fl,
                        (float) Math.pow(fl, 0.25d),
                        z);
    }
}
