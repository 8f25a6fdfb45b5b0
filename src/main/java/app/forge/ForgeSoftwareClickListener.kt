/*
 * Click handler for ForgeUpdateSoftwareActivity: actionId 0 finishes the activity, and any other
 * value passes the activity to AppUtils.openAppStorePage.
 */
package app.forge

import android.view.View
import app.file.AppUtils
import com.dorrotia.controlapp.forge.ForgeUpdateSoftwareActivity

class ForgeSoftwareClickListener(
    private val activity: ForgeUpdateSoftwareActivity,
    private val actionId: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                activity.finish()
            }
            else -> {
                AppUtils.openAppStorePage(activity)
            }
        }
    }
}
