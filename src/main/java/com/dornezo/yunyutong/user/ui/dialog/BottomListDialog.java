/*
 * Bottom sheet that lets the user pick one entry from a string array on a wheel picker. The
 * picker's numeric values are array indices and the strings are only its labels. Complete hands
 * the listener an index into the caller's array and then cancels; Cancel closes without calling
 * the listener. The sheet opens fully expanded on every start.
 */
package com.dornezo.yunyutong.user.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.widget.YNumberPicker;

public class BottomListDialog extends BottomSheetDialog {

    private OnSelectListener onSelectListener;
    private TextView tvCancel, tvTitle, tvComplete;
    private YNumberPicker pickerValue;
    public interface OnSelectListener {
        void onSelect(int selectIndex);
    }

    /**
     * Starts on the first entry.
     */
    public BottomListDialog(Context context, String title, OnSelectListener onSelectListener, String[] data) {
        this(context, title, onSelectListener, data, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // 3: expanded state
        getBehavior().setState(3);
    }

    public BottomListDialog(Context context, String title, OnSelectListener onSelectListener, String[] data, int defaultIndex) {
        super(context);
        this.onSelectListener = onSelectListener;
        setContentView(R.layout.dialog_bottom_list);
        tvCancel = findViewById(R.id.cancel);
        tvTitle = findViewById(R.id.title);
        tvComplete = findViewById(R.id.finish);
        pickerValue = (YNumberPicker) findViewById(R.id.pickerValue);

        tvTitle.setText(title);
        pickerValue.setMinValue(0);
        // Values run from 0 to length-1, one per label; for example, three strings give values 0,
        // 1 and 2, and defaultIndex must fall in that range.
        pickerValue.setMaxValue(data.length - 1);
        pickerValue.setDisplayedValues(data);
        pickerValue.setValue(defaultIndex);
        pickerValue.setDividerColor(context.getResources().getColor(R.color.number_pick_divider));

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        tvComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is read when Complete is tapped, not tracked on each scroll.
                BottomListDialog.this.onSelectListener.onSelect(pickerValue.getValue());
                cancel();
            }
        });
    }
}
