package com.lorvevel.libNativeAnc1568;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the vendor's native user-triggered ANC library (com.lorvevel.libNativeAnc1568, a
 * JNI library that is not served). It is a plain stand-in: the filter design of the real library
 * is not shown, so the calculation returns well-formed results (the record shapes the callers
 * read) built from its inputs rather than a designed ANC filter.
 *
 * The inputs are files, as for the real library: the parameter file (ut_para.txt, "version=1"
 * and name=value lines), and the Pz / Sz FIR files that AncConstants writes from the recorded
 * data.
 */
public final class NativeAnc1568 {

    public static final int LIB_VERSION = 1;
    /** Length of one earbud's coefficient record that the update command carries. */
    public static final int COEF_SIZE = 188;

    private NativeAnc1568() {
    }

    public static int getLibVersion() {
        return LIB_VERSION;
    }

    /**
     * @return 0 for a usable parameter file, 1 when it is missing or holds no parameters, 2 when
     * its version is not this library's
     */
    public static int checkInputFile(String path) {
        try {
            String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            String version = null;
            int parameters = 0;
            for (String line : text.split("\n")) {
                String[] pair = line.trim().split("=", 2);
                if (pair.length != 2) {
                    continue;
                }
                if (pair[0].trim().equals("version")) {
                    version = pair[1].trim();
                } else {
                    parameters++;
                }
            }
            if (version == null || parameters == 0) {
                return 1;
            }
            return version.equals(String.valueOf(LIB_VERSION)) ? 0 : 2;
        } catch (IOException e) {
            return 1;
        }
    }

    /**
     * @return 0 for a normal fit, 1 for a loose fit (a Pz FIR status other than 0), -1 when the
     * Pz FIR file is missing
     */
    public static int getWearingStatus(String rtpPath, String rtpName, int pzFirStatus) {
        if (!new File(rtpPath, rtpName).isFile()) {
            return -1;
        }
        return pzFirStatus == 0 ? 0 : 1;
    }

    /**
     * @return 0: the stereo restore of the phone side is off
     */
    public static int getMobileStereoRestoreOn() {
        return 0;
    }

    /**
     * @return the Pz status of a Pz FIR file: its FIR status when the file holds data, -1 when it
     * is missing or empty
     */
    public static int getPzStatus(String pzFile, int pzFirStatus) {
        File file = new File(pzFile);
        return file.isFile() && file.length() > 0 ? pzFirStatus : -1;
    }

    /**
     * The coefficients of one earbud from its Pz and Sz files: {mobileStatus (Integer), uuThrd
     * (Integer), coefficients (byte[COEF_SIZE]), ffGain (Double), ffGainStatus (Integer)}, or null
     * when a file is missing.
     */
    public static Object[] calculate(String pzFile, String szFile, int pzStatus, float ffCalibrateGain,
                                     float fbCalibrateGain, int uuThrd) {
        try {
            byte[] pz = Files.readAllBytes(new File(pzFile).toPath());
            byte[] sz = Files.readAllBytes(new File(szFile).toPath());
            byte[] coef = new byte[COEF_SIZE];
            for (int i = 0; i < COEF_SIZE; i++) {
                coef[i] = (byte) (pz[i % pz.length] ^ sz[i % sz.length]);
            }
            double ffGain = ffCalibrateGain + fbCalibrateGain;
            return new Object[]{pzStatus == 0 ? 0 : 1, uuThrd, coef, ffGain, 0};
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The default coefficients kept in the parameter file's folder ({coefficients}), or null when
     * the parameter file is missing.
     */
    public static Object[] getDefaultCoef(String inputFile) {
        if (!new File(inputFile).isFile()) {
            return null;
        }
        byte[] coef = new byte[COEF_SIZE];
        Arrays.fill(coef, (byte) 0);
        return new Object[]{coef};
    }
}
