/*
 * Response exposing the single key string it received.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiResponse;

public final class KeyResponse extends ApiResponse {
  private String key;

  public final String getKey() {
    return key;
  }
}
