// Stand-in for Android-PickerView's TimePickerView (not served by any registry): like it, not a
// Dialog itself; it shows a dialog around android.widget.DatePicker whose OK button hands the
// picked day to the OnTimeSelectListener.
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialog {

    public enum Type {
        YEAR_MONTH_DAY
    }

    public interface OnTimeSelectListener {

        void onTimeSelect(Date date);
    }

    private final Dialog dialog;
    private final DatePicker picker;
    private OnTimeSelectListener listener;

    /**
     * The type is ignored and the dialog always picks a day, whereas TimePickerView uses the type
     * to choose which wheels it shows.
     */
    public DatePickerDialog(Context context, Type type) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        picker = new DatePicker(context);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            if (listener != null) listener.onTimeSelect(calendar.getTime());
            dialog.dismiss();
        });
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(picker);
        column.addView(ok, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(column);
    }

    /** The picker's own spinners decide wrapping; android.widget.DatePicker has no switch for it. */
    public void setCyclic(boolean cyclic) {
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    /** Limits the pick to 1 January of startYear .. 31 December of endYear. */
    public void setRange(int startYear, int endYear) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(startYear, Calendar.JANUARY, 1);
        picker.setMinDate(calendar.getTimeInMillis());
        calendar.set(endYear, Calendar.DECEMBER, 31);
        picker.setMaxDate(calendar.getTimeInMillis());
    }

    public void setTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }
}
