// Stand-in for Android-PickerView's TimePopupWindow: a popup with a DatePicker and 取消/确定
// buttons.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePopupWindow extends PopupWindow {
    private final DatePicker datePicker;
    private OnTimeSelectListener listener;

    public enum Type {
        YEAR_MONTH_DAY
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    /** Only dates are picked, so the type is not read. */
    public TimePopupWindow(Context context, Type type) {
        super(LayoutInflater.from(context).inflate(R.layout.pickerview_time, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        // A platform DatePicker takes the place of the library's own scroll wheels.
        datePicker = view.findViewById(R.id.picker_date);
        view.findViewById(R.id.picker_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.picker_confirm).setOnClickListener(v -> {
            if (listener != null) {
                listener.onTimeSelect(new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
                        datePicker.getDayOfMonth()).getTime());
            }
            dismiss();
        });
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    /** Shows the popup with the picker set to date. */
    public void showAtLocation(View parent, int gravity, int x, int y, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        showAtLocation(parent, gravity, x, y);
    }
}
