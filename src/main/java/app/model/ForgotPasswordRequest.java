/*
 * Carries the email address for a forgot-password API request.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiRequest;

public final class ForgotPasswordRequest extends ApiRequest {
    private String email;

    public ForgotPasswordRequest(String email0) {
        this.email = email0;
    }
}
