/*
 * Builds an immutable device-settings API request from account and device identifiers, two
 * per-side tailoring modes and an algorithm, an equalizer band array, a preset index, a surround
 * value and a volume. The enums are turned into their wire strings when the request is built.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiRequest;

public final class DeviceSettingsRequest extends ApiRequest {
  private final String TailorID_algorithm;
  private final String TailorID_left;
  private final String TailorID_right;
  private final String email;
  private final EqBand[] eq;
  private final int eqPresetIndex;
  private final String macAddress;
  private final String registerArea;
  private final String userDeviceName;
  private final int surround;
  private final float volume;

  public DeviceSettingsRequest(String email, String registerArea, String macAddress, String userDeviceName, TailorIdMode tailorIdLeft, TailorIdMode tailorIdRight, TailorAlgorithm tailorAlgorithm,
                               EqBand[] eq, int eqPresetIndex, int surround, float volume) {
    this.email = email;
    this.registerArea = registerArea;
    this.macAddress = macAddress;
    this.userDeviceName = userDeviceName;
    // Each enum argument is stored as its string value, so passing null for any of the three
    // tailoring arguments throws a NullPointerException here.
    this.TailorID_left = tailorIdLeft.value;
    this.TailorID_right = tailorIdRight.value;
    this.TailorID_algorithm = tailorAlgorithm.value;
    // The array reference is stored as given, so changes the caller makes to it later show up in
    // this request.
    this.eq = eq;
    this.eqPresetIndex = eqPresetIndex;
    this.surround = surround;
    this.volume = volume;
  }

  public static final class EqBand {
    public int type;
    public int frequency;
    public int gain;
    public float factor;
  }

  /**
   * Only the string value reaches the request; for example, V2_0 is stored as "v2.0".
   */
  public enum TailorAlgorithm {
    V1_3("v1.3"),
    V2_0("v2.0");

    public final String value;

    TailorAlgorithm(String value) {
      this.value = value;
    }
  }

  public enum TailorIdMode {
    YES_DEFAULT("Yes-default"),
    YES_MODIFY("Yes-modify"),
    /**
     * NO maps to upper-case "NO", while the two yes modes use mixed case.
     */
    NO("NO");

    public final String value;

    TailorIdMode(String value) {
      this.value = value;
    }
  }
}
