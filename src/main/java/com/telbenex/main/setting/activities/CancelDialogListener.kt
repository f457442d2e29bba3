/*
 * A sweet alert click listener that dismisses the dialog given at construction rather than the one
 * passed to onClick.
 */
package com.telbenex.main.setting.activities

import cn.pedant.SweetAlert.SweetAlertDialog

internal class CancelDialogListener(private val alertDialog : SweetAlertDialog) : SweetAlertDialog.OnSweetClickListener {
    override fun onClick(sweetAlertDialog: SweetAlertDialog) {
        this.alertDialog.dismiss()
    }

}
