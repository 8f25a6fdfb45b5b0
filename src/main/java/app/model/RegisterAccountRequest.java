/*
 * Immutable account-registration request holding profile fields, a registration area and a
 * password. The constructor takes name before email and password last, unlike the field order, so
 * callers must follow the signature.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiRequest;

public final class RegisterAccountRequest extends ApiRequest {
  private final String email;
  private final String password;
  private final String birthdate;
  private final String name;
  private final int sex;
  private final String phone;
  private final String race;
  private final String registerArea;

  public RegisterAccountRequest(String name, String email, String birthdate, int sex, String race, String phone, String registerArea, String password) {
    this.name = name;
    this.email = email;
    this.birthdate = birthdate;
    this.sex = sex;
    this.race = race;
    this.phone = phone;
    this.registerArea = registerArea;
    this.password = password;
  }
}
