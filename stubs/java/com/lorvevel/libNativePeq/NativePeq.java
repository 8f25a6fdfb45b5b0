package com.lorvevel.libNativePeq;

import java.util.HashMap;

/**
 * Stand-in for the vendor's native PEQ coefficient library (com.lorvevel.libNativePeq.NativePeq,
 * a JNI library that is not served). It does the same job in Java: each band becomes a biquad
 * (audio EQ cookbook formulas) for the sampling rate given to setParam, and getCofeParam returns
 * b0, b1, b2, a1, a2 of every band (normalised by a0) as Q13 fixed-point shorts.
 */
public final class NativePeq {

    private NativePeq() {
    }

    private static final int PASS_LOW = 1;
    private static final int PASS_HIGH = 2;

    private static final class Band {
        final char kind; // 'x' pass filter, 'p' peak, 'l' low shelf, 'h' high shelf
        final double freq;
        final double gain;
        final double q;
        final int mode;

        Band(char kind, double freq, double gain, double q, int mode) {
            this.kind = kind;
            this.freq = freq;
            this.gain = gain;
            this.q = q;
            this.mode = mode;
        }
    }

    private static final class Set {
        double rate;
        Band[] bands = new Band[0];
        double[] coefs = new double[0];
    }

    private static final HashMap<Integer, Set> SETS = new HashMap<>();

    private static synchronized Set set(int id) {
        return SETS.computeIfAbsent(id, k -> new Set());
    }

    public static synchronized void setParam(int id, double rate, int bandCount, int channels,
                                             int reserved1, int reserved2) {
        Set s = set(id);
        s.rate = rate;
        s.bands = new Band[bandCount];
        s.coefs = new double[0];
    }

    /**
     * A pass filter: mode 1 low-pass, mode 2 high-pass.
     */
    public static synchronized void setXpfPoint(int id, int index, double freq, double q, int mode) {
        put(id, index, new Band('x', freq, 0, q, mode));
    }

    public static synchronized void setPeqPoint(int id, int index, double freq, double gain, double q) {
        put(id, index, new Band('p', freq, gain, q, 0));
    }

    public static synchronized void setLsfPoint(int id, int index, double freq, double gain, double q) {
        put(id, index, new Band('l', freq, gain, q, 0));
    }

    public static synchronized void setHsfPoint(int id, int index, double freq, double gain, double q) {
        put(id, index, new Band('h', freq, gain, q, 0));
    }

    private static void put(int id, int index, Band band) {
        Set s = set(id);
        if (index >= 0 && index < s.bands.length) {
            s.bands[index] = band;
        }
    }

    /**
     * @return 0, or -1 when a band is missing or lies outside (0, rate / 2)
     */
    public static synchronized int generateCofe(int id) {
        Set s = set(id);
        double[] out = new double[s.bands.length * 5];
        for (int i = 0; i < s.bands.length; i++) {
            Band b = s.bands[i];
            if (b == null || b.freq <= 0 || b.freq >= s.rate / 2 || b.q <= 0) {
                return -1;
            }
            double w0 = 2 * Math.PI * b.freq / s.rate;
            double cos = Math.cos(w0);
            double alpha = Math.sin(w0) / (2 * b.q);
            double a = Math.pow(10, b.gain / 40);
            double b0, b1, b2, a0, a1, a2;
            switch (b.kind) {
                case 'x':
                    if (b.mode == PASS_HIGH) {
                        b0 = (1 + cos) / 2;
                        b1 = -(1 + cos);
                    } else {
                        b0 = (1 - cos) / 2;
                        b1 = 1 - cos;
                    }
                    b2 = b0;
                    a0 = 1 + alpha;
                    a1 = -2 * cos;
                    a2 = 1 - alpha;
                    break;
                case 'p':
                    b0 = 1 + alpha * a;
                    b1 = -2 * cos;
                    b2 = 1 - alpha * a;
                    a0 = 1 + alpha / a;
                    a1 = -2 * cos;
                    a2 = 1 - alpha / a;
                    break;
                default: {
                    double sq = 2 * Math.sqrt(a) * alpha;
                    double sign = b.kind == 'l' ? 1 : -1;
                    b0 = a * ((a + 1) - sign * (a - 1) * cos + sq);
                    b1 = sign * 2 * a * ((a - 1) - sign * (a + 1) * cos);
                    b2 = a * ((a + 1) - sign * (a - 1) * cos - sq);
                    a0 = (a + 1) + sign * (a - 1) * cos + sq;
                    a1 = -sign * 2 * ((a - 1) + sign * (a + 1) * cos);
                    a2 = (a + 1) + sign * (a - 1) * cos - sq;
                    break;
                }
            }
            out[i * 5] = b0 / a0;
            out[i * 5 + 1] = b1 / a0;
            out[i * 5 + 2] = b2 / a0;
            out[i * 5 + 3] = a1 / a0;
            out[i * 5 + 4] = a2 / a0;
        }
        s.coefs = out;
        return 0;
    }

    /**
     * With rescale set, scales the first band's numerator so that the peak gain of all bands
     * together (checked on a log grid from 20 Hz to rate / 2) is at most 0 dB.
     */
    public static synchronized int changeRescaleCofe(int id, int rescale) {
        Set s = set(id);
        if (rescale == 0 || s.coefs.length == 0) {
            return 0;
        }
        double peak = 0;
        for (double f = 20; f < s.rate / 2; f *= 1.05) {
            double w = 2 * Math.PI * f / s.rate;
            double mag = 1;
            for (int i = 0; i < s.coefs.length; i += 5) {
                mag *= magnitude(s.coefs, i, w);
            }
            peak = Math.max(peak, mag);
        }
        if (peak > 1) {
            for (int k = 0; k < 3; k++) {
                s.coefs[k] /= peak;
            }
        }
        return 0;
    }

    private static double magnitude(double[] c, int i, double w) {
        double cr = Math.cos(w), ci = -Math.sin(w);
        double c2r = Math.cos(2 * w), c2i = -Math.sin(2 * w);
        double nr = c[i] + c[i + 1] * cr + c[i + 2] * c2r;
        double ni = c[i + 1] * ci + c[i + 2] * c2i;
        double dr = 1 + c[i + 3] * cr + c[i + 4] * c2r;
        double di = c[i + 3] * ci + c[i + 4] * c2i;
        return Math.sqrt((nr * nr + ni * ni) / (dr * dr + di * di));
    }

    public static synchronized int getCofeCount(int id) {
        return set(id).coefs.length;
    }

    public static synchronized short[] getCofeParam(int id) {
        double[] coefs = set(id).coefs;
        short[] out = new short[coefs.length];
        for (int i = 0; i < coefs.length; i++) {
            long q13 = Math.round(coefs[i] * 8192);
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, q13));
        }
        return out;
    }
}
