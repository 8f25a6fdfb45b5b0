package com.dorrotia.controlapp.api;

/**
 * Gson fills these fields from the server JSON. Call resolveStatus before getStatus, which returns
 * null until then.
 */
public abstract class ApiResponse {
    public static final String NetworkErrorMsg = "!!NetworkError";

    private String result;

    protected String err_msg;

    private String error_msg;

    private ResponseStatus status;

    /**
     * The server may send err_msg or error_msg. When both are present, err_msg wins.
     */
    public void resolveStatus() {
        if (err_msg == null) {
            err_msg = error_msg;
        }
        status = isSuccess() ? ResponseStatus.Success : parseErrorStatus();
    }

    public final ResponseStatus getStatus() {
        return status;
    }

    public final boolean isSuccess() {
        // Success only when result is exactly "1". A missing or any other value counts as failure.
        return "1".equals(result);
    }

    public final void setStatus(ResponseStatus status) {
        // Keeps result in step with status, so isSuccess agrees with the status that was set.
        result = status != ResponseStatus.Success ? "0" : "1";
        this.status = status;
    }

    /**
     * Matches exact server message texts, one of them not in English. Any other text falls through
     * to Error.
     */
    public ResponseStatus parseErrorStatus() {
        if (NetworkErrorMsg.equals(err_msg)) {
            return ResponseStatus.NetworkError;
        } else if ("email exists".equals(err_msg)) {
            return ResponseStatus.EmailExists;
        } else if ("Empty email".equals(err_msg) || "Email not found or illegal".equals(err_msg)) {
            return ResponseStatus.InvalidEmail;
        } else if ("產品序號與保固序號無效，請修改後再試一次。".equals(err_msg)) {
            return ResponseStatus.InvalidSerial;
        } else if ("Unauthorized".equals(err_msg)) {
            return ResponseStatus.KeyExpired;
        } else {
            return ResponseStatus.Error;
        }
    }

    public enum ResponseStatus {
        /**
         * The account with the specified email has already registered.
         */
        EmailExists,

        /**
         * The email specified is invalid.
         */
        InvalidEmail,

        /**
         * The credential specified is invalid.
         */
        InvalidCredential,

        /**
         * The serial number specified is invalid.
         */
        InvalidSerial,

        /**
         * Failed to send mail.
         */
        FailedToSendMail,

        /**
         * The email has registered, but not verified yet.
         */
        NotVerified,

        /**
         * There is no user registered with specified email.
         */
        UnregisteredEmail,

        /**
         * The key for accessing was expired.
         */
        KeyExpired,

        /**
         * The network is disconnected or has some problems to be reached.
         */
        NetworkError,

        /**
         * There are some errors happened, but not identified yet.
         */
        Error,

        /**
         * Request is successfully executed.
         */
        Success
    }
}
