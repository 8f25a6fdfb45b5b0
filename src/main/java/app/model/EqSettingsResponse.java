/*
 * Turns the equalizer section of a server response into per-band gains. Each band string is split
 * on ';', and its third field is parsed as a byte and clamped to that band's limits. getEqGains
 * reads seven bands against Equalizer2 limits and returns ints; getEqBytes reads ten bands against
 * Equalizer limits. Both return null when data or its eq part is missing or a required band fails
 * to parse; the left_eq and right_eq groups are not read here.
 */
package app.model;

import android.nfc.FormatException;

import app.model2.Equalizer;
import app.model2.Equalizer2;
import com.dorrotia.controlapp.api.ApiResponse;

public final class EqSettingsResponse extends ApiResponse {
  private EqData data;

  /**
   * Uses eq1 to eq7 only. One bad band makes the whole result null rather than a partial array.
   */
  public final int[] getEqGains() {
    if (data != null && data.eq != null) {
      int[] bytes = new int[7];
      try {
        bytes[0] = parseBandGain(data.eq.eq1, 0);
        bytes[1] = parseBandGain(data.eq.eq2, 1);
        bytes[2] = parseBandGain(data.eq.eq3, 2);
        bytes[3] = parseBandGain(data.eq.eq4, 3);
        bytes[4] = parseBandGain(data.eq.eq5, 4);
        bytes[5] = parseBandGain(data.eq.eq6, 5);
        bytes[6] = parseBandGain(data.eq.eq7, 6);
        return bytes;
      } catch (FormatException e) {
        return null;
      }
    } else {
      return null;
    }
  }

  public final byte[] getEqBytes() {
    if (data != null && data.eq != null) {
      // One slot for each of eq1 to eq10. Failures in eq8 to eq10 fall back to defaults inside
      // parseBandGainByte, so only eq1 to eq7 can make this return null.
      byte[] bytes = new byte[10];
      try {
        bytes[0] = parseBandGainByte(data.eq.eq1, 0);
        bytes[1] = parseBandGainByte(data.eq.eq2, 1);
        bytes[2] = parseBandGainByte(data.eq.eq3, 2);
        bytes[3] = parseBandGainByte(data.eq.eq4, 3);
        bytes[4] = parseBandGainByte(data.eq.eq5, 4);
        bytes[5] = parseBandGainByte(data.eq.eq6, 5);
        bytes[6] = parseBandGainByte(data.eq.eq7, 6);
        bytes[7] = parseBandGainByte(data.eq.eq8, 7);
        bytes[8] = parseBandGainByte(data.eq.eq9, 8);
        bytes[9] = parseBandGainByte(data.eq.eq10, 9);
        return bytes;
      } catch (FormatException e) {
        return null;
      }
    } else {
      return null;
    }
  }

  public static byte parseBandGainByte(String text, int index) throws FormatException {
    try {
      // For example, "a;b;-4" gives -4. Null text, fewer than three fields, or a number outside
      // -128 to 127 all throw and reach the catch below.
      byte gain = Byte.parseByte(text.split(";")[2]);
      // Clamps into the band's range: if a band's limits were -12 and 12, a parsed 20 would become
      // 12.
      return (byte) Math.max(Equalizer.BAND_MINIMUM_GAINS[index], Math.min(Equalizer.BAND_MAXIMUM_GAINS[index], gain));
    } catch (Exception e) {
      // Indexes 0 to 6 are required; for 7 to 9 the band's default gain is used instead of
      // failing.
      if (index < 7) {
        throw new FormatException();
      } else {
        return Equalizer.getDefaultGains()[index];
      }
    }
  }

  public static int parseBandGain(String text, int index) throws FormatException {
    try {
      byte gain = Byte.parseByte(text.split(";")[2]);
      // The limits come from Equalizer2 and are compared as ints. Any failure, at any index,
      // throws FormatException.
      return Math.max((int) Equalizer2.Companion.getBandMinimumGains()[index], Math.min((int) Equalizer2.Companion.getBandMaximumGains()[index], gain));
    } catch (Exception e) {
      throw new FormatException();
    }
  }

  /**
   * Shape of the response's data object: one combined set of ten band strings plus separate left
   * and right sets.
   */
  public static final class EqData {
    public EqBandStrings eq;
    public LeftEqStrings left_eq;
    public RightEqStrings right_eq;

    public static final class EqBandStrings {
      public String eq1;
      public String eq10;
      public String eq2;
      public String eq3;
      public String eq4;
      public String eq5;
      public String eq6;
      public String eq7;
      public String eq8;
      public String eq9;
    }

    public static final class LeftEqStrings {
      public String left_eq1;
      public String left_eq10;
      public String left_eq2;
      public String left_eq3;
      public String left_eq4;
      public String left_eq5;
      public String left_eq6;
      public String left_eq7;
      public String left_eq8;
      public String left_eq9;
    }

    public static final class RightEqStrings {
      public String right_eq1;
      public String right_eq10;
      public String right_eq2;
      public String right_eq3;
      public String right_eq4;
      public String right_eq5;
      public String right_eq6;
      public String right_eq7;
      public String right_eq8;
      public String right_eq9;
    }

  }
}
