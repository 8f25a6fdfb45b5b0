/*
 * Reports the device of each BLE scan result to the scanner's listener, flagged with isLeAudio
 * true.
 */
package bluetooth2

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

    class LeScanCallbackImpl(val scanner: DeviceScanner) : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            scanner.listener.onDeviceFound(result.device, true)
        }
    }
