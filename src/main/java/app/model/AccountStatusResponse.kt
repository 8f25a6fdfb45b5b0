/*
 * Maps one server error text to InvalidCredential and leaves every other error to the base
 * ApiResponse rule.
 */
package app.model

import com.dorrotia.controlapp.api.ApiResponse

class AccountStatusResponse : ApiResponse() {
    override fun parseErrorStatus(): ResponseStatus {
        // The match is exact and case-sensitive, so other wording falls through to super.
        if(err_msg.equals("account not exist")) {
            return ResponseStatus.InvalidCredential
        }
        return super.parseErrorStatus()
    }
}
