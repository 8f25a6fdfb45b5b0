/*
 * Sign-up request holding profile fields and a password, without a registration area. It exposes
 * the email and password through getters, for example to reuse them after sign-up.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiRequest;

public final class SignUpRequest extends ApiRequest {
  private final String password;
  private final String email;
  private final String birthdate;
  private final String name;
  private final int sex;
  private final String phone;
  private final String race;

  public SignUpRequest(String email, String name, String birthdate, int sex, String race, String phone, String password) {
    this.email = email;
    this.name = name;
    this.birthdate = birthdate;
    this.sex = sex;
    this.race = race;
    this.phone = phone;
    this.password = password;
  }

  public final String getEmail() {
    return email;
  }

  public final String getPassword() {
    return password;
  }
}
