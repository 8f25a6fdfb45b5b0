/*
 * ApiResponse subclass adding one nullable String data field, initially null.
 */
package app.model

import com.dorrotia.controlapp.api.ApiResponse

class StatusDataResponse : ApiResponse() {
    private var data:String? = null
}
