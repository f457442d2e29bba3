/*
 * Shows blocking progress dialogs and keeps the most recent one in LoadingHelper, so another class
 * can close it.
 */
package unnamed

import android.app.Dialog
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
        // Only the latest dialog is tracked: a second one replaces the first here, and
        // LoadingHelper.dismiss then closes only the second.
        LoadingHelper.current = dialog
        return dialog
    }
}

/**
 * Hides the progress dialog that DialogUtils showed last, from wherever the wait ends.
 */
object LoadingHelper {
    internal var current: Dialog? = null

    fun dismiss() {
        current?.dismiss()
        // Cleared after dismissing, so a second dismiss call does nothing.
        current = null
    }
}
