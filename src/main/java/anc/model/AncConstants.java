package anc.model;

import com.lorvevel.libNativeAnc1568.NativeAnc1568;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import device.DeviceRole2;

/**
 * The files and shared values of the user-triggered ANC calibration. initPaths names the
 * parameter file (ut_para.txt in the input folder) and the working folder; the recorded Pz and Sz
 * data of each earbud are written there as the files that the native library reads, and its
 * results are handed back in the shapes the calibration flow reads.
 */
public final class AncConstants {

    /** The ANC filter that ANC is turned on with after user-trigger coefficients are written. */
    public static int ancFilter = 1;
    /** Status of the device's answer to the last coefficient update. */
    public static byte userTriggerCoefResult = -1;

    public static String inputFile;
    /** The working folder, and the names of the agent's and partner's Pz FIR files in it. */
    public static String rtpPath;
    public static final String agentRtpName = "agent_pz_fir.bin";
    public static final String partnerRtpName = "partner_pz_fir.bin";
    /** Why the last initPaths failed. */
    public static String lastError = "";

    private AncConstants() {
    }

    /**
     * @return false (with lastError) when the parameter file is missing or the working folder
     * cannot be made
     */
    public static boolean initPaths(String inputPath, String outputPath) {
        if (inputPath == null || outputPath == null) {
            lastError = "input or output path not set";
            return false;
        }
        File parameters = new File(inputPath, "ut_para.txt");
        if (!parameters.isFile()) {
            lastError = "ut_para.txt not found in " + inputPath;
            return false;
        }
        File output = new File(outputPath);
        if (!output.isDirectory() && !output.mkdirs()) {
            lastError = "cannot create " + outputPath;
            return false;
        }
        inputFile = parameters.getPath();
        rtpPath = output.getPath();
        lastError = "";
        return true;
    }

    static String side(DeviceRole2 role) {
        return role == DeviceRole2.PARTNER ? "partner" : "agent";
    }

    static File pzFirFile(DeviceRole2 role) {
        return new File(rtpPath, role == DeviceRole2.PARTNER ? partnerRtpName : agentRtpName);
    }

    static File szFile(DeviceRole2 role) {
        return new File(rtpPath, side(role) + "_sz.bin");
    }

    static boolean write(File file, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean genPzFirFile(DeviceRole2 role, byte[] pzFirCoef) {
        return write(pzFirFile(role), pzFirCoef);
    }

    public static boolean genSzFile(DeviceRole2 role, byte[] szFirCoef) {
        return write(szFile(role), szFirCoef);
    }

    /**
     * @return the Pz status of the role's Pz FIR file, -1 on failure
     */
    public static int getPzStatus(int pzFirStatus, DeviceRole2 role) {
        return NativeAnc1568.getPzStatus(pzFirFile(role).getPath(), pzFirStatus);
    }

    /**
     * @return {mobileStatus, uuThrd, coefficients, ffGain, ffGainStatus}, or null when the
     * calculation fails
     */
    public static Object[] calculate(DeviceRole2 role, int pzStatus, int pzFirStatus, float ffCalibrateGain,
                                     float fbCalibrateGain, int uuThrd) {
        if (pzStatus == -1) {
            return null;
        }
        return NativeAnc1568.calculate(pzFirFile(role).getPath(), szFile(role).getPath(), pzStatus,
                ffCalibrateGain, fbCalibrateGain, uuThrd);
    }

    /**
     * @return {coefficients} of the default filter, or null without a parameter file
     */
    public static Object[] getDefaultCoef(DeviceRole2 role) {
        return inputFile == null ? null : NativeAnc1568.getDefaultCoef(inputFile);
    }
}
