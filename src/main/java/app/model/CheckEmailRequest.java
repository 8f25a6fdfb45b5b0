/*
 * Carries the single email value for an API request that checks an email address.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiRequest;

public final class CheckEmailRequest extends ApiRequest {
  private final String email;

  public CheckEmailRequest(String email0) {
    this.email = email0;
  }
}
