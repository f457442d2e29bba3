/*
 * Closes the dialog given at construction on click, and ignores the dialog passed to onClick.
 */
package com.tornenor.main.share.activities

import cn.pedant.SweetAlert.SweetAlertDialog

class CancelClickListener(private val alertDialog: SweetAlertDialog): SweetAlertDialog.OnSweetClickListener{
    override fun onClick(sweetAlertDialog: SweetAlertDialog?) {
        alertDialog.dismiss()
    }

}
