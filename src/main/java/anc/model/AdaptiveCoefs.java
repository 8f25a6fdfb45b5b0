package anc.model;

/**
 * User-triggered ANC coefficients. A finished calibration reports result (0 when new
 * coefficients were made), the coefficients and user-unaware thresholds of the first and second
 * earbud, and the ANC filter index in use; an update sends each earbud's threshold (param) and
 * coefficients.
 */
public final class AdaptiveCoefs {
    public int result;
    public int firstUuThrd;
    public byte[] firstCoef;
    public int secondUuThrd;
    public byte[] secondCoef;
    public int ancFilterIndex;

    public int agentParam;
    public byte[] agentCoefs;
    public int partnerParam;
    public byte[] partnerCoefs;
}
