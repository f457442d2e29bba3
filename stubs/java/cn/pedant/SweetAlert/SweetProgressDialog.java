// Stand-in for cn.pedant.SweetAlert.SweetProgressDialog (in no served SweetAlert build): a
// SweetAlertDialog of PROGRESS_TYPE.
package cn.pedant.SweetAlert;

import android.content.Context;

public class SweetProgressDialog extends SweetAlertDialog {

    public SweetProgressDialog(Context context) {
        super(context, PROGRESS_TYPE);
    }
}
