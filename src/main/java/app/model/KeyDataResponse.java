/*
 * Response whose data payload is one string, with no accessor here.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiResponse;

public final class KeyDataResponse extends ApiResponse {
  private String data;
}
