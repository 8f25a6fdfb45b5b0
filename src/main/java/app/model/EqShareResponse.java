/*
 * Exposes the equalizer share code from the response data; callers need a response whose data
 * object is present.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiResponse;

public final class EqShareResponse extends ApiResponse {
  private EqShareData data;

  public final String getEqShareCode() {
    return data.EQShare_code;
  }

  public static final class EqShareData {
    public String EQShare_code;
  }
}
