/*
 * Dialog with a bold title, an optional message and up to three text buttons: positive, negative
 * and an extra one. Each optional part is hidden together with its divider when given empty text.
 * The constructor wires every button to cancel the dialog. A later non-null listener replaces that
 * default and then reports the dialog and a button constant instead of closing it. Text setters
 * and listener setters are independent, so a caller may use them in any order after construction.
 */
package com.dornezo.yunyutong.user.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dornezo.yunyutong.user.R;

public class BaseDialog extends Dialog {

    private TextView tvContent, tvTitle;
    private TextView tvNegative;
    private TextView tvPositive;
    private View viewDivider;
    private TextView tvExtra;
    private View viewDivider2;

    public BaseDialog(Context context) {
        super(context, R.style.base_dialog_style);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_base, null,
                false);
        setContentView(view);

        tvTitle = view.findViewById(R.id.tvServiceTitle);
        tvContent = view.findViewById(R.id.tvContent);
        tvNegative = view.findViewById(R.id.tvNegative);
        tvPositive = view.findViewById(R.id.tvPositive);
        viewDivider = view.findViewById(R.id.viewDivider1);
        tvExtra = view.findViewById(R.id.tvExtra);
        viewDivider2 = view.findViewById(R.id.viewDivider2);

        tvTitle.getPaint().setFakeBoldText(true);

        tvNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        tvPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        tvExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    public void setContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
            tvContent.setVisibility(View.VISIBLE);
        } else {
            tvContent.setVisibility(View.GONE);
        }
    }
    /**
     * Non-empty text shows the extra button and its divider; empty or null hides both, so the
     * layout never shows a divider without its button.
     */
    public void setExtra(String extra) {
        if (!TextUtils.isEmpty(extra)) {
            tvExtra.setText(extra);
            viewDivider2.setVisibility(View.VISIBLE);
            tvExtra.setVisibility(View.VISIBLE);
        } else {
            viewDivider2.setVisibility(View.GONE);
            tvExtra.setVisibility(View.GONE);
        }
    }
    /**
     * Same rule as the extra button, paired with the first divider.
     */
    public void setNegative(String negative) {
        if (!TextUtils.isEmpty(negative)) {
            tvNegative.setText(negative);
            viewDivider.setVisibility(View.VISIBLE);
            tvNegative.setVisibility(View.VISIBLE);
        } else {
            viewDivider.setVisibility(View.GONE);
            tvNegative.setVisibility(View.GONE);
        }
    }
    /**
     * Empty or null hides the title view; a non-empty title only replaces the text.
     */
    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
    }

    /**
     * A null listener is ignored, leaving the earlier handler (by default, cancel) in place; the
     * extra button reports itself as BUTTON_NEUTRAL.
     */
    public void setExtraListener(final DialogInterface.OnClickListener listener) {
        if (listener != null) {
            tvExtra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(BaseDialog.this, DialogInterface.BUTTON_NEUTRAL);
                }
            });
        }
    }
    /**
     * Once this is set, clicks no longer cancel the dialog; the listener must dismiss it if the
     * dialog should close.
     */
    public void setNegativeListener(final DialogInterface.OnClickListener listener) {
        if (listener != null) {
            tvNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(BaseDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
    }
    /**
     * The positive button is never hidden; an empty string just leaves it with an empty label.
     */
    public void setPositive(String positive) {
        tvPositive.setText(positive);
    }
    /**
     * Reports BUTTON_POSITIVE; as with the other listener setters, null keeps the current handler.
     */
    public void setPositiveListener(final DialogInterface.OnClickListener listener) {
        if (listener != null) {
            tvPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(BaseDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
    }
}
