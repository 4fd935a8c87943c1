/*
 * Lets the user pick one date and hands it back to the caller. The caller passes a starting
 * timestamp under STATE_TEXT_VIEW_DATE and a hint under STATE_TEXT_VIEW_HINT; Save returns the
 * current timestamp under INTENT_EDIT_DATA with RESULT_OK, while the title bar's back button
 * finishes without setting a result.
 */
package com.dornezo.yunyutong.user.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.base.BaseActivity;
import com.dornezo.yunyutong.user.ui.dialog.DatePickerDialog;
import com.dornezo.yunyutong.user.widget.TitleBar;

import util.DateUtils;

public class EditStateActivity extends BaseActivity {
    public static final String INTENT_EDIT_DATA = "intent_edit_data";

    public static final String STATE_TEXT_VIEW_HINT = "state_text_view_hint";

    public static final String STATE_TEXT_VIEW_DATE = "state_text_view_date";
    /**
     * Selected date in milliseconds; 0 means none, so the field keeps showing the hint and Save
     * returns 0 if nothing was picked.
     */
    private long mDate;

    private TextView tvDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDate = getIntent().getLongExtra(STATE_TEXT_VIEW_DATE, 0L);
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_edit_state);

        TitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvDate = findViewById(R.id.tvDate);
        final String strHint = getIntent().getStringExtra(STATE_TEXT_VIEW_HINT);
        tvDate.setHint(strHint);
        // Only a non-zero start value is shown; 0 leaves the hint visible.
        if (mDate != 0) {
            tvDate.setText(DateUtils.formatDateTime(mDate, "yyyy-MM-dd"));
        }
        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at the current mDate; the last flag is true only when the hint
                // equals the set_due_date string.
                new DatePickerDialog(EditStateActivity.this, new DatePickerDialog.OnSelectListener() {
                    @Override
                    public void onSelect(long timestamp) {
                        mDate = timestamp;
                        tvDate.setText(DateUtils.formatDateTime(mDate, "yyyy-MM-dd"));
                    }
                }, getString(R.string.select_date), mDate, strHint.equals(getString(R.string.set_due_date))).show();
            }
        });

        findViewById(R.id.tvSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns whatever mDate holds, which is the starting value when no date was
                // picked.
                Intent intent = new Intent();
                intent.putExtra(INTENT_EDIT_DATA, mDate);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
