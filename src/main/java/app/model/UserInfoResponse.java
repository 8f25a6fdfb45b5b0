/*
 * Exposes user profile fields from the response data. After the base status is resolved, every '-'
 * in the birthdate is turned into '/'.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiResponse;

public final class UserInfoResponse extends ApiResponse {
  private UserInfoData data;

  /**
   * These getters read data directly, so they need a response whose data object is present.
   */
  public final String getName() {
    return data.name;
  }

  public final String getPhone() {
    return data.phone;
  }

  public final String getBirthdate() {
    return data.birthdate;
  }

  public final int getSex() {
    return data.sex;
  }

  public final String getRace() {
    return data.race;
  }

  @Override
  public final void resolveStatus() {
    super.resolveStatus();
    if (data != null && data.birthdate != null) {
      // For example, "AAAA-BB-CC" becomes "AAAA/BB/CC"; a birthdate that already uses '/' is left
      // as it is.
      data.birthdate = data.birthdate.replace('-', '/');
    }
  }

  public static final class UserInfoData {
    public String birthdate;
    public String name;
    public String phone;
    public String race;
    public int sex;
  }
}
