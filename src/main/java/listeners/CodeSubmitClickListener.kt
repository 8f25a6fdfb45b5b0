/*
 * Handles clicks on the scan screen, branching on the type given at construction: 0 returns the
 * trimmed share code with RESULT_OK and finishes the activity, while any other value releases the
 * camera and opens an image picker through the activity's launcher.
 */
package listeners

import android.app.Activity
import android.content.Intent
import android.view.View
import com.dorrotia.controlapp.equalizersharing.EqualizerQRScanNewActivity

class CodeSubmitClickListener(private val activity: EqualizerQRScanNewActivity, private val type: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (type) {
            // return the entered share code
            0 -> {
                val code = activity.codeEditText.text?.toString()?.trim()
                // Blank or null input leaves the screen open and sets no result.
                if (code != null && code.isNotEmpty()) {
                    activity.resultReturned = true
                    val returnIntent = Intent()
                    returnIntent.putExtra("shareCode", code)
                    activity.setResult(Activity.RESULT_OK, returnIntent)
                    activity.finish()
                }
            }
            // open the image picker
            else -> {
                activity.cameraProvider?.unbindAll()
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.setType("image/*")
                activity.scanLauncher.launch(intent)
            }
        }
    }
}
