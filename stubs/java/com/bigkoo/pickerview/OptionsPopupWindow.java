// Stand-in for Android-PickerView's OptionsPopupWindow: a popup with one or two NumberPicker
// wheels, a label after each, and 取消/确定 buttons.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OptionsPopupWindow extends PopupWindow {
    private final NumberPicker wheel1;
    private final NumberPicker wheel2;
    private ArrayList<ArrayList<String>> options2;
    private boolean linked;
    private OnOptionsSelectListener listener;

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    public OptionsPopupWindow(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.pickerview_options, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        wheel1 = view.findViewById(R.id.picker_wheel1);
        wheel2 = view.findViewById(R.id.picker_wheel2);
        wheel1.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (linked) {
                fill(wheel2, options2.get(newVal));
            }
        });
        view.findViewById(R.id.picker_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.picker_confirm).setOnClickListener(v -> {
            if (listener != null) {
                // This stub always passes 0 as the third index because it has no third wheel,
                // whereas the library's popup reports the third wheel's selection.
                listener.onOptionsSelect(wheel1.getValue(), wheel2.getValue(), 0);
            }
            dismiss();
        });
    }

    public void setPicker(ArrayList<String> options1) {
        fill(wheel1, options1);
    }

    /** When linked, the second wheel shows the list at the first wheel's index, else the first list. */
    public void setPicker(ArrayList<String> options1, ArrayList<ArrayList<String>> options2, boolean linked) {
        this.options2 = options2;
        this.linked = linked;
        fill(wheel1, options1);
        fill(wheel2, options2.get(linked ? wheel1.getValue() : 0));
        wheel2.setVisibility(View.VISIBLE);
    }

    public void setLabels(String label1, String label2) {
        ((TextView) getContentView().findViewById(R.id.picker_label1)).setText(label1);
        ((TextView) getContentView().findViewById(R.id.picker_label2)).setText(label2);
    }

    public void setSelectOptions(int option1) {
        wheel1.setValue(option1);
    }

    public void setSelectOptions(int option1, int option2) {
        wheel1.setValue(option1);
        if (linked) {
            fill(wheel2, options2.get(option1));
        }
        wheel2.setValue(option2);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    /** The displayed values are cleared first: NumberPicker checks them against the new range. */
    private static void fill(NumberPicker wheel, List<String> items) {
        wheel.setDisplayedValues(null);
        wheel.setMaxValue(items.size() - 1);
        wheel.setDisplayedValues(items.toArray(new String[0]));
    }
}
