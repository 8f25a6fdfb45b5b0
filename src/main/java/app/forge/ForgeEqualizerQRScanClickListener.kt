/*
 * Click handler for the QR share-code screen. Action 0 returns a typed code to the calling screen,
 * and any other action opens the system content picker for an image.
 */
package app.forge

import android.app.Activity
import android.content.Intent
import android.view.View
import com.dorrotia.controlapp.forge.ForgeEqualizerQRScanActivity

class ForgeEqualizerQRScanClickListener(private val activity: ForgeEqualizerQRScanActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                val code = activity.codeEditText.text?.toString()?.trim().orEmpty()
                // Blank or whitespace-only input is ignored, and the screen stays open.
                if (code.isNotEmpty()) {
                    activity.resultSent = true
                    val intent = Intent()
                    intent.putExtra("shareCode", code)
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                }
            }
            else -> {
                // Camera use cases are unbound before the picker opens.
                activity.cameraProvider?.unbindAll()
                // 从相册选取图片
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                activity.scanResultLauncher.launch(intent)
            }
        }
    }
}
