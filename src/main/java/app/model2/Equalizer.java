/*
 * Models a 10-band equalizer whose active gains come from one of three sources chosen by
 * presetIndex: a fixed factory preset (0 to 5), one of two editable custom slots (-1 and -2,
 * mapped to customGains[0] and [1] by -1 - index), or a tailor preset (-1001) that keeps an
 * original copy. Band type, frequency and factor come from fixed tables; only the gains vary,
 * within per-band limits. toBands expands the active gains into BandSettings, isValidBandConfig
 * checks such an array against the tables, and isValid checks a whole instance. The mutating
 * methods write the whole object as JSON to the "data" SharedPreferences under the key
 * "equalizer".
 */
package app.model2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dorrotia.controlapp.DevicePrimaryActivity;
import com.dorrotia.controlapp.R;

import java.lang.reflect.Array;

/**
 * 10-band EQ configuration with 6 factory presets plus two user-defined
 * custom slots and a tailor preset. Saved as JSON in SharedPreferences.
 */
public final class Equalizer {
    /**
     * presetIndex value for the first custom slot; the second custom slot uses -2, which has no
     * constant.
     */
    public static final int CUSTOM_PRESET_INDEX = -1;
    /**
     * presetIndex value that selects tailorGains. It differs from the custom indices -1 and -2, so
     * getGains and isCustomPreset can tell the cases apart.
     */
    public static final int TAILOR_ID_PRESET_INDEX = -1001;
    public static final int BAND_COUNT = 10;

    /**
     * One band: filter type, frequency, factor and gain.
     */
    public static final class BandSettings {
        public byte factor;
        public short frequency;
        public byte gain;
        public byte type;
    }

    private static final byte[] BAND_FACTORS = { 11, 11, 80, 96, 33, 33, 80, 33, 64, 64 };
    /**
     * Gain limits per band index. Bands 7, 8 and 9 have equal minimum and maximum values (3, 3 and
     * 11), so their gains are fixed, and every gain row must carry exactly those values to pass
     * validation.
     */
    public static final byte[] BAND_MAXIMUM_GAINS = { 2, 12, 12, 12, 12, 2, 12, 3, 3, 11 };
    public static final byte[] BAND_MINIMUM_GAINS = { -12, -12, -12, -12, -12, -12, -12, 3, 3, 11 };
    private static final short[] BAND_FREQUENCIES = { 100, 311, 500, 800, 1200, 3000, 7500, 55, 5000, 10000 };
    /**
     * Band 7 is the only band with type 1. isValidBandConfig requires these types, frequencies and
     * factors exactly.
     */
    private static final byte[] BAND_TYPES = { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0 };
    private static final int[] DEFAULT_CUSTOM_PRESET_NAMES = { R.string.equalizer_custom_1, R.string.equalizer_custom_2 };
    private static final int DEFAULT_PRESET_INDEX = 0;
    /**
     * Six rows, one for each PRESET_NAMES entry in the same order. Row 0 is the default preset and
     * also supplies the missing bands in applyTailorPreset.
     */
    private static final byte[][] PRESET_GAINS = {
            { -5, 0, 0, 0, 0, -5, 0, 3, 3, 11 },
            { -1, -3, 0, 0, 6, -1, 0, 3, 3, 11 },
            { 2, -7, 0, -2, -1, -5, 0, 3, 3, 11 },
            { -5, 0, 0, 3, -1, -8, -3, 3, 3, 11 },
            { -5, -3, 0, -3, 3, -2, 0, 3, 3, 11 },
            { -2, 0, 0, -3, -3, -3, 5, 3, 3, 11 }
    };

    public static final int[] PRESET_NAMES = {
        R.string.equalizer_default,
        R.string.equalizer_vocal,
        R.string.equalizer_bass_boost,
        R.string.equalizer_mild,
        R.string.equalizer_recon_mode,
        R.string.equalizer_footsteps_boost
    };

    private byte[][] customGains; // Two mutable slots: [0] for index -1, [1] for index -2.
    private String[] customNames; // User-assigned names for custom presets.
    /**
     * Active source: 0 to 5 for a factory preset, -1 or -2 for a custom slot,
     * TAILOR_ID_PRESET_INDEX for the tailor gains.
     */
    private int presetIndex;
    /**
     * Padded copy of the gains first passed to applyTailorPreset; restoreOriginalTailor and
     * isTailorUnchanged read it.
     */
    private byte[] originalTailorGains;
    /**
     * Editable tailor gains; null until applyTailorPreset runs.
     */
    private byte[] tailorGains;

    public static Equalizer createDefault() {
        Equalizer equalizer = new Equalizer();
        equalizer.presetIndex = DEFAULT_PRESET_INDEX;
        // Both custom slots start as a copy of the default preset.
        equalizer.customGains = (byte[][]) Array.newInstance(Byte.TYPE, 2, BAND_COUNT);
        System.arraycopy(PRESET_GAINS[0], 0, equalizer.customGains[0], 0, BAND_COUNT);
        System.arraycopy(PRESET_GAINS[0], 0, equalizer.customGains[1], 0, BAND_COUNT);
        equalizer.customNames = new String[Equalizer.DEFAULT_CUSTOM_PRESET_NAMES.length]; // Null names fall back to string resources.
        return equalizer;
    }

    public static byte[] getDefaultGains() {
        // Returns the shared static row rather than a copy. Callers must treat it as read-only
        // because it also backs preset 0 and the fill-in for tailor gains.
        return PRESET_GAINS[DEFAULT_PRESET_INDEX];
    }

    /**
     * Rejects any array whose length is not 10, then requires each band's type, frequency and
     * factor to match the tables exactly and its gain to lie within that band's limits; e.g. band
     * 7 must be type 1, frequency 55, factor 33, gain 3. A null entry throws NullPointerException.
     */
    public static boolean isValidBandConfig(BandSettings[] bandSettings) {
        if (bandSettings.length != BAND_COUNT) {
            return Boolean.FALSE.booleanValue();
        }
        for (int i = 0; i < BAND_COUNT; i++) {
            BandSettings bandSetting = bandSettings[i];
            if (bandSetting.type != BAND_TYPES[i] || bandSetting.frequency != BAND_FREQUENCIES[i] || bandSetting.factor != BAND_FACTORS[i]) {
                return Boolean.FALSE.booleanValue();
            }
            byte gain = bandSetting.gain;
            if (gain < BAND_MINIMUM_GAINS[i] || gain > BAND_MAXIMUM_GAINS[i]) {
                return Boolean.FALSE.booleanValue();
            }
        }
        return true;
    }

    public byte[] getGains() {
        // Returns the backing array itself, not a copy: -1 gives customGains[0] and -2 gives
        // customGains[1]. Any other negative index, or 6 and above, throws
        // ArrayIndexOutOfBoundsException. The tailor case returns null until a tailor preset is
        // applied.
        int i = this.presetIndex;
        if (i == TAILOR_ID_PRESET_INDEX) {
            return this.tailorGains;
        }
        if (i == -1 || i == -2) {
            return this.customGains[-1 - i];
        }
        return PRESET_GAINS[i];
    }

    public String getCustomName(Context context, int i) {
        // i is a slot number (0 or 1), not a presetIndex. A null stored name falls back to the
        // localized default resource.
        String name = this.customNames[i];
        return name == null ? context.getString(Equalizer.DEFAULT_CUSTOM_PRESET_NAMES[i]) : name;
    }

    public String getCurrentName(DevicePrimaryActivity devicePrimaryActivity) {
        // Converts presetIndex to a slot, so -1 maps to 0 and -2 maps to 1. Any other index falls
        // outside the two-entry array and throws.
        return getCustomName(devicePrimaryActivity, -1 - this.presetIndex);
    }

    public String[] getAllNames(Context context) {
        // Returns one display name per custom slot, with the default names used for unset slots.
        int retLen = this.customNames.length;
        String[] retArr = new String[retLen];
        for (int i = 0; i < retLen; i++) {
            retArr[i] = getCustomName(context, i);
        }
        return retArr;
    }

    public byte[] getCurrentGains() {
        // Copies the active gains so callers can change the result without touching stored
        // presets. Throws NullPointerException if the tailor preset is active but has no gains.
        byte[] retArr = new byte[BAND_COUNT];
        System.arraycopy(getGains(), 0, retArr, 0, BAND_COUNT);
        return retArr;
    }

    /**
     * Builds new BandSettings objects that combine the fixed tables with the active gains, so the
     * result shares no arrays with this instance.
     */
    public BandSettings[] toBands() {
        BandSettings[] bandSettings = new BandSettings[BAND_COUNT];
        byte[] gains = getGains();
        for (int i = 0; i < BAND_COUNT; i++) {
            BandSettings bandSetting = new BandSettings();
            bandSetting.type = BAND_TYPES[i];
            bandSetting.frequency = BAND_FREQUENCIES[i];
            bandSetting.factor = BAND_FACTORS[i];
            bandSetting.gain = gains[i];
            bandSettings[i] = bandSetting;
        }
        return bandSettings;
    }

    public int getPresetIndex() {
        return this.presetIndex;
    }

    public boolean hasCustomName() {
        // Uses the same -1 - presetIndex slot mapping as getCurrentName and throws unless a custom
        // preset is active.
        return this.customNames[-1 - this.presetIndex] != null;
    }

    public boolean hasTailorGains() {
        return this.tailorGains != null;
    }

    public boolean isCustomPreset() {
        int i = this.presetIndex;
        return i == -1 || i == -2;
    }

    public boolean isTailorPreset() {
        return this.presetIndex == TAILOR_ID_PRESET_INDEX;
    }

    public boolean isValid() {
        int i = this.presetIndex;
        // Checks in order: presetIndex is a known value; customGains is 2x10 with every gain in
        // range; customNames has two entries and none is empty (null is allowed and means the
        // default name); any tailor arrays present have 10 in-range gains. Any failed check
        // returns false, but a null row inside customGains throws instead.
        if ((i == -1 || i == -2 || i == Equalizer.TAILOR_ID_PRESET_INDEX || (i >= 0 && i < PRESET_GAINS.length)) && this.customGains != null && this.customGains.length == 2 && this.customGains[0].length == BAND_COUNT && this.customGains[1].length == BAND_COUNT) {
            for (int band = 0; band < BAND_COUNT; band++) {
                if (this.customGains[0][band] < BAND_MINIMUM_GAINS[band] || this.customGains[0][band] > BAND_MAXIMUM_GAINS[band] || this.customGains[1][band] < BAND_MINIMUM_GAINS[band] || this.customGains[1][band] > BAND_MAXIMUM_GAINS[band]) {
                    return false;
                }
            }
            if (this.customNames != null && this.customNames.length == 2) {
                for (String name : this.customNames) {
                    if (name != null && name.length() == 0) {
                        return false;
                    }
                }
                byte[] gains = this.tailorGains;
                if (gains != null) {
                    if (gains.length != BAND_COUNT) {
                        return false;
                    }
                    for (int band = 0; band < BAND_COUNT; band++) {
                        if (this.tailorGains[band] < BAND_MINIMUM_GAINS[band] || this.tailorGains[band] > BAND_MAXIMUM_GAINS[band]) {
                            return false;
                        }
                    }
                }
                byte[] originalGains = this.originalTailorGains;
                if (originalGains != null) {
                    if (originalGains.length != BAND_COUNT) {
                        return false;
                    }
                    for (int band = 0; band < BAND_COUNT; band++) {
                        if (this.originalTailorGains[band] < BAND_MINIMUM_GAINS[band] || this.originalTailorGains[band] > BAND_MAXIMUM_GAINS[band]) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Does nothing when there is no original. Otherwise it passes a copy, so later setGain calls
     * do not alter the kept original. If a custom preset is active, the original lands in that
     * custom slot instead.
     */
    public void restoreOriginalTailor(DevicePrimaryActivity devicePrimaryActivity) {
        byte[] originalGains = this.originalTailorGains;
        if (originalGains != null) {
            byte[] copy = new byte[originalGains.length];
            System.arraycopy(originalGains, 0, copy, 0, copy.length);
            setTailorGains(devicePrimaryActivity, copy);
        }
    }

    public void save(Context context) {
        // Gson serializes every instance field. Mode 0 is MODE_PRIVATE, and apply() writes
        // asynchronously, so the data may not be on disk yet when this returns.
        SharedPreferences.Editor editorEdit = context.getSharedPreferences("data", 0).edit();
        editorEdit.putString("equalizer", new Gson().toJson(this));
        editorEdit.apply();
    }

    public void setCustomName(int i, DevicePrimaryActivity devicePrimaryActivity, String name) {
        // i is a slot number (0 or 1); the new name is saved immediately.
        this.customNames[i] = name;
        save(devicePrimaryActivity);
    }

    public void setCurrentName(DevicePrimaryActivity devicePrimaryActivity, String name) {
        setCustomName(-1 - this.presetIndex, devicePrimaryActivity, name);
    }

    public void setGain(DevicePrimaryActivity devicePrimaryActivity, int i, byte gain) {
        // Edits the tailor gains or the current custom slot in place. With a factory preset
        // active, the computed slot is -1 or below and throws before anything is saved. Callers
        // must keep the gain within the band's limits, or isValid rejects the saved state.
        if (this.presetIndex == TAILOR_ID_PRESET_INDEX) {
            this.tailorGains[i] = gain;
        } else {
            this.customGains[-1 - this.presetIndex][i] = gain;
        }
        save(devicePrimaryActivity);
    }

    public void setTailorGains(Context context, byte[] gains) {
        // In tailor mode the array itself is stored without copying, so setGain later writes into
        // the caller's array. Otherwise the first 10 values are copied into the active custom
        // slot.
        if (this.presetIndex == TAILOR_ID_PRESET_INDEX) {
            this.tailorGains = gains;
        } else {
            System.arraycopy(gains, 0, this.customGains[-1 - this.presetIndex], 0, BAND_COUNT);
        }
        save(context);
    }

    public void applyTailorPreset(Context context, byte[] originalGains, byte[] gains) {
        // Switches to the tailor preset first so that setTailorGains takes the tailor branch.
        this.presetIndex = TAILOR_ID_PRESET_INDEX;
        byte[] newGains = new byte[BAND_COUNT];
        byte[] defaultGains = PRESET_GAINS[0];
        // Missing bands are filled from the default preset.
        System.arraycopy(gains, 0, newGains, 0, gains.length);
        // Example: a gains array of 7 values fills bands 0 to 6 and copies bands 7 to 9 (3, 3, 11)
        // from preset 0. An array longer than 10 throws.
        System.arraycopy(defaultGains, gains.length, newGains, gains.length, BAND_COUNT - gains.length);
        this.originalTailorGains = new byte[BAND_COUNT];
        // The original is padded the same way into its own array, so later edits to the tailor
        // gains leave it unchanged.
        System.arraycopy(originalGains, 0, this.originalTailorGains, 0, originalGains.length);
        System.arraycopy(defaultGains, originalGains.length, this.originalTailorGains, originalGains.length, BAND_COUNT - originalGains.length);
        setTailorGains(context, newGains);
    }

    public void setPresetIndex(Context context, int index) {
        // Any int is stored and saved here; isValid is what rejects unknown indices.
        this.presetIndex = index;
        save(context);
    }

    public boolean isTailorUnchanged() {
        // Compares all 10 bands, so both tailor arrays must be non-null, as they are after
        // applyTailorPreset.
        for (int i = 0; i < BAND_COUNT; i++) {
            if (this.tailorGains[i] != this.originalTailorGains[i]) {
                return false;
            }
        }
        return true;
    }
}
