/*
 * Dialog click handler that dismisses the dialog given to its constructor, not the one passed to
 * onClick.
 */
package com.telbenex.main.share.activities

import cn.pedant.SweetAlert.SweetAlertDialog

internal class DismissClickListener(private val sweetDialog: SweetAlertDialog) :
    SweetAlertDialog.OnSweetClickListener {

    override fun onClick(sweetAlertDialog: SweetAlertDialog?) {
        sweetDialog.dismiss()
    }
}
