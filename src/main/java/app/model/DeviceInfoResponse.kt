/*
 * ApiResponse whose data holds a nested DeviceInfo record; getAndroidVersion reads through it.
 */
package app.model

import com.dorrotia.controlapp.api.ApiResponse

class DeviceInfoResponse : ApiResponse() {
    private var data:DeviceInfo? = null
    /**
     * Returns null when data is null or when its android_version is unset.
     */
    fun getAndroidVersion():String? {
        return data?.getAndroidVersion()
    }
    class DeviceInfo {
        private var android_version:String? = null
        private var date:String? = null
        private var id:String? = null
        private var last_modify:String? = null

        fun getAndroidVersion():String? {
            return android_version
        }
    }
}
