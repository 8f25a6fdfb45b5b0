/*
 * Immutable device-registration API request. It carries the account email, registration area,
 * device name, MAC address and a firmware version object.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiRequest;

public final class DeviceRegisterRequest extends ApiRequest {
    private final String email;
    private final String registerArea;
    private final String userDeviceName;
    private final String macAddress;
    private final FirmwareVersion firmwareVersion;

    public DeviceRegisterRequest(String email, String registerArea, String userDeviceName, String macAddress, FirmwareVersion firmwareVersion) {
        this.email = email;
        this.registerArea = registerArea;
        this.userDeviceName = userDeviceName;
        this.macAddress = macAddress;
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Plain holder with one version string for each side. The request keeps the reference it was
     * given, so later edits to this object are seen through the request.
     */
    public static final class FirmwareVersion {
        public String left;
        public String right;
    }
}
