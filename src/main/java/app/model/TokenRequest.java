/*
 * Carries one token string for an API request.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiRequest;

public final class TokenRequest extends ApiRequest {
  private String token;

  public TokenRequest(String token0) {
    this.token = token0;
  }
}
