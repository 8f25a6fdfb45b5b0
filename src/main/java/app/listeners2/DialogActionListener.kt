package app.listeners2

import android.content.DialogInterface
import android.webkit.JsResult
import com.dorrotia.controlapp.rennorio.Rennorio1Activity
import com.dorrotia.controlapp.forge.ForgeEqualizerQRScanActivity
import com.dorrotia.controlapp.forge.LeftMenuView
import app.rennorio.internal.ForgePresenter

/**
 * DialogActionListener: DialogInterface.OnClickListener for simple actions.
 *
 * Captured dependencies: 1 object + 1 int.
 * Types: JsResult (confirm), ForgePresenter, ForgeEqualizerQRScanActivity, LeftMenuView.
 */
class DialogActionListener(
    val tag: Int,
    val data: Any,
) : DialogInterface.OnClickListener {

    /**
     * The button index is ignored. Tags 3 and above all fall to LeftMenuView.signOut().
     */
    override fun onClick(di: DialogInterface, i: Int) {
        when (tag) {
            // confirm() answers the page's pending JavaScript confirm as accepted.
            0 -> (data as JsResult).confirm()
            1 -> (data as ForgePresenter).openActivity(Rennorio1Activity::class.java)
            2 -> (data as ForgeEqualizerQRScanActivity).bindCameraUseCases()
            else -> (data as LeftMenuView).signOut()
        }
    }
}
