/*
 * Token response that maps one specific wrong-password message to InvalidCredential.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiResponse;

public final class TokenResponse extends ApiResponse {
  private String token;

  public final String getToken() {
    return token;
  }

  @Override
  public final ResponseStatus parseErrorStatus() {
    // The match is exact and case-sensitive; any other message falls back to the base mapping.
    return "Unauthorized, customer wrong pwd".equals(err_msg) ? ResponseStatus.InvalidCredential : super.parseErrorStatus();
  }
}
