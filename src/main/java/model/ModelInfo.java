package model;

/**
 * Calibration of the hearing test for one earbud model (written for the build: the first commit
 * constructs it as model.ModelInfo and device.ModelInfo but holds no file of it). It turns a level
 * in dB into the linear amplitude (1 = full scale) that TonePlayer plays.
 */
public final class ModelInfo {
    /** dB SPL of a full-scale tone at the earbuds' maximum volume. */
    public static final float MAXIMUM_OUTPUT_LEVEL = 100f;

    /**
     * Reference equivalent threshold levels of insert earphones (ISO 389-2): the dB SPL that is
     * 0 dB HL at each frequency in Hz. Between entries the value is interpolated on a log
     * frequency scale; outside them the nearest entry holds.
     */
    public static final float[] REFERENCE_FREQUENCIES = {125f, 250f, 500f, 750f, 1000f, 1500f, 2000f, 3000f, 4000f, 6000f, 8000f};
    public static final float[] REFERENCE_LEVELS = {26f, 14f, 5.5f, 2f, 0f, 2f, 3f, 3.5f, 5.5f, 2f, 0f};

    public final DeviceModel model;
    /** How many dB the media volume that the test sets lies below the model's maximum. */
    public final float volumeAttenuation;

    public ModelInfo(DeviceModel model, float volumeAttenuation) {
        this.model = model;
        this.volumeAttenuation = volumeAttenuation;
    }

    /**
     * Amplitude of a tone at the given hearing level (dB HL), as the threshold test plays it. May
     * be above 1 when the level is out of the earbuds' reach.
     */
    public float getAmplitude(float frequency, float level) {
        return getToneAmplitude(frequency, level + referenceLevel(frequency));
    }

    /**
     * Amplitude of a tone at the given sound pressure level (dB SPL). May be above 1 when the
     * level is out of the earbuds' reach.
     */
    public float getToneAmplitude(float frequency, float level) {
        float fullScaleLevel = MAXIMUM_OUTPUT_LEVEL - volumeAttenuation;
        return (float) Math.pow(10.0, (level - fullScaleLevel) / 20.0);
    }

    public static float referenceLevel(float frequency) {
        int last = REFERENCE_FREQUENCIES.length - 1;
        if (frequency <= REFERENCE_FREQUENCIES[0]) {
            return REFERENCE_LEVELS[0];
        }
        if (frequency >= REFERENCE_FREQUENCIES[last]) {
            return REFERENCE_LEVELS[last];
        }
        int i = 0;
        while (frequency > REFERENCE_FREQUENCIES[i + 1]) {
            i++;
        }
        double t = Math.log(frequency / REFERENCE_FREQUENCIES[i]) / Math.log(REFERENCE_FREQUENCIES[i + 1] / REFERENCE_FREQUENCIES[i]);
        return (float) (REFERENCE_LEVELS[i] + t * (REFERENCE_LEVELS[i + 1] - REFERENCE_LEVELS[i]));
    }
}
