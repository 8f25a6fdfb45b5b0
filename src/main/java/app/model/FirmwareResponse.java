/*
 * Reads per-side firmware details from a server response: a firmware location, a last-modified
 * stamp and notes in five languages. resolveStatus runs the base resolution first, then clears any
 * firmware value not starting with "http". As a result, the firmware getters return either such a
 * value or null. The note getters pick one language from the default locale, the last-modify
 * getters reformat the stamp, and both kinds return null when data is missing.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiResponse;
import java.util.Locale;

public final class FirmwareResponse extends ApiResponse {

  private FirmwareData data;

  public final String getLeftNote() {
    return data == null ? null : localize(data.left_note_tw, data.left_note_en, data.left_note_jp, data.left_note_kr, data.left_note_vn);
  }

  public final String getLeftLastModify() {
    return data == null ? null : formatLastModify(data.left_last_modify);
  }

  /**
   * Unlike the note and last-modify getters, this reads data directly, so data must be present.
   */
  public final String getLeftFirmware() {
    return data.left_firmware;
  }

  public final String getRightNote() {
    return data == null ? null : localize(data.right_note_tw, data.right_note_en, data.right_note_jp, data.right_note_kr, data.right_note_vn);
  }

  public final String getRightLastModify() {
    return data == null ? null : formatLastModify(data.right_last_modify);
  }

  public final String getRightFirmware() {
    return data.right_firmware;
  }

  @Override
  public final void resolveStatus() {
    super.resolveStatus();
    if (data != null) {
      // A non-null value without the "http" prefix, such as a bare file name, is set to null.
      if (data.left_firmware != null && !data.left_firmware.startsWith("http")) {
        data.left_firmware = null;
      }
      if (data.right_firmware != null && !data.right_firmware.startsWith("http")) {
        data.right_firmware = null;
      }
    }
  }

  /**
   * Matches on the language prefix of the default locale; for example, "zh" gives the Chinese
   * text. Any language other than zh, ja, ko or vi falls back to English.
   */
  public static String localize(String chinese, String english, String japanese, String korean, String vietnamese) {
    String language = Locale.getDefault().getLanguage();
    if (language.startsWith("zh")) {
      return chinese;
    } else if (language.startsWith("ja")) {
      return japanese;
    } else if (language.startsWith("ko")) {
      return korean;
    } else if (language.startsWith("vi")) {
      return vietnamese;
    } else {
      return english;
    }
  }

  /**
   * Needs at least 17 characters: "12345678_abcdefgh" becomes "1234/56/78 abcdefgh". Character 8
   * is dropped and everything from 9 on is kept; shorter or null input gives null.
   */
  public static String formatLastModify(String raw) {
    return raw == null || raw.length() < 17 ? null : raw.substring(0, 4) + "/" + raw.substring(4, 6) + "/" + raw.substring(6, 8) + " " + raw.substring(9);
  }

  public static final class FirmwareData {
    public String left_firmware;
    public String left_last_modify;
    public String left_note_en;
    public String left_note_jp;
    public String left_note_kr;
    public String left_note_tw;
    public String left_note_vn;
    public String right_firmware;
    public String right_last_modify;
    public String right_note_en;
    public String right_note_jp;
    public String right_note_kr;
    public String right_note_tw;
    public String right_note_vn;
  }
}
