/*
 * Refines a generic error status from a send-mail call into either unregistered-email or
 * send-failure, based on the data payload.
 */
package app.model;

import com.dorrotia.controlapp.api.ApiResponse;

public final class SendMailResponse extends ApiResponse {
  private Object data;

  @Override
  public final void resolveStatus() {
    super.resolveStatus();
    // Only a plain Error is remapped; success and other error kinds pass through unchanged. Any
    // data other than that exact string, including null, counts as a send failure.
    if (!isSuccess() && getStatus() == ResponseStatus.Error) {
      // 1. Fail to send; 2. Unregistered email
      if ("Unregistered email".equals(data)) {
        setStatus(ResponseStatus.UnregisteredEmail);
      } else {
        setStatus(ResponseStatus.FailedToSendMail);
      }
    }
  }
}
