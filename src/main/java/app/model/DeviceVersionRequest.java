/*
 * Immutable API request reporting a device's model and left and right version strings, together
 * with the account email and MAC address.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiRequest;

public final class DeviceVersionRequest extends ApiRequest {
  private final String email;
  private final String macAddress;
  private final String model;
  private final String left_version;
  private final String right_version;

  public DeviceVersionRequest(String email, String macAddress, String model, String left_version, String right_version) {
    this.email = email;
    this.macAddress = macAddress;
    this.model = model;
    this.left_version = left_version;
    this.right_version = right_version;
  }
}
