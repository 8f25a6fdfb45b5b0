/*
 * A BaseDialog subclass that only supplies its full and slim layout resources.
 */
package ui.dialogs

import dialog.BaseDialog
import com.dorrotia.controlapp.R

class RunInInstructionDialog : BaseDialog() {
    override fun getLayoutId(): Int = R.layout.dialog_run_in_instruction
    override fun getSlimLayoutId(): Int = R.layout.dialog_gold_slim
}
