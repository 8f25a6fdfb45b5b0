/*
 * Login request pairing an email with a password; only the email can be read back.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiRequest;

public final class LoginRequest extends ApiRequest {
  private final String email;
  private final String password;

  public LoginRequest(String email0, String password0) {
    this.email = email0;
    this.password = password0;
  }

  public final String getEmail() {
    return email;
  }
}
