package com.lorvevel.libNativeAnc158x;

/**
 * Stand-in for the vendor's native full-adaptive ANC library (com.lorvevel.libNativeAnc158x, a
 * JNI library that is not served). It is a plain stand-in: the response analysis of the real
 * library is not shown, so it returns well-formed results of the shape the caller reads.
 */
public final class NativeAnc158x {

    private NativeAnc158x() {
    }

    /**
     * The feed-forward responses of one earbud from its calibration info and its decoded
     * performance data: {measured (double[]), leakage (double[]), decoded (double[])}, one value
     * per data point. decoded is the data scaled by scale; leakage and measured follow from it
     * and the calibration bytes.
     */
    public static Object[] getParallelFFResponse(byte[] calibInfo, double[] data, double scale) {
        double[] decoded = new double[data.length];
        double[] leakage = new double[data.length];
        double[] measured = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            decoded[i] = data[i] * scale;
            double calib = calibInfo == null || calibInfo.length == 0 ? 0 : calibInfo[i % calibInfo.length];
            leakage[i] = decoded[i] - calib;
            measured[i] = decoded[i] + leakage[i];
        }
        return new Object[]{measured, leakage, decoded};
    }
}
