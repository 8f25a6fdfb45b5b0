/*
 * Carries the email, device name and MAC address for a device-ID API request; each field is set
 * once in the constructor.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiRequest;

public final class DeviceIdRequest extends ApiRequest {
  private final String email;
  private final String macAddress;
  private final String userDeviceName;

  public DeviceIdRequest(String email, String userDeviceName, String macAddress) {
    this.email = email;
    this.userDeviceName = userDeviceName;
    this.macAddress = macAddress;
  }
}
