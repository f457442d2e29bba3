package unnamed

import android.content.Context
import cn.pedant.SweetAlert.SweetProgressDialog

/**
 * The progress dialogs the screens show while they wait; each is returned already showing.
 */
object DialogUtils {

    fun createProgressDialog(context: Context): SweetProgressDialog =
        createProgressDialogCancelable(context, false)

    fun createProgressDialogCancelable(context: Context, cancelable: Boolean): SweetProgressDialog {
        val dialog = SweetProgressDialog(context)
        dialog.setCancelable(cancelable)
        dialog.show()
        return dialog
    }
}
