package ui.dialogs

import app.base.BaseDialog
import com.dorrotia.controlapp.R

/**
 * Only the layouts are set here; which one is shown depends on BaseDialog.
 */
class RunInInstructionDialog : BaseDialog() {
    override val layoutResource: Int = R.layout.dialog_run_in_instruction
    override val slimLayoutResource: Int = R.layout.dialog_gold_slim
}
