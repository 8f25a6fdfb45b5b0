/*
 * Holds a non-null Email and Password for an ApiRequest, stored exactly as passed.
 */
package app.model

import com.dorrotia.controlapp.api.ApiRequest

class DeleteAccountRequest(Email: String,
                           Password: String
) : ApiRequest() {
    private val Email:String = Email
    private val Password: String = Password
}
