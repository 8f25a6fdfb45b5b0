/*
 * Immutable API request submitting an equalizer share code together with the account email,
 * registration area, device name and MAC address.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiRequest;

public final class EqShareRequest extends ApiRequest {
    private final String email;
    private final String registerArea;
    private final String userDeviceName;
    private final String macAddress;
    private final String EQShare_code;

    public EqShareRequest(String email, String registerArea, String userDeviceName, String macAddress, String EQShare_code) {
        this.email = email;
        this.registerArea = registerArea;
        this.userDeviceName = userDeviceName;
        this.macAddress = macAddress;
        this.EQShare_code = EQShare_code;
    }
}
