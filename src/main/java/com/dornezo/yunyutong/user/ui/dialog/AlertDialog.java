/*
 * Confirmation dialog with a bold title, a message and one or two text buttons, inflated from a
 * fixed layout in the constructor. Callers set texts and click behaviour through the setters after
 * construction. When no negative label is given, the negative button is hidden and the positive
 * one is resized to stand alone. A button whose listener is null cancels the dialog when clicked.
 */
package com.dornezo.yunyutong.user.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.utils.AppUtils;

public class AlertDialog extends Dialog {

    private TextView tvContent, tvTips;
    private TextView tvNegative;
    private TextView tvPositive;

    public AlertDialog(Context context) {
        super(context, R.style.base_dialog_style);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null,
                false);
        setContentView(view);

        tvTips = view.findViewById(R.id.tvTips);
        tvContent = view.findViewById(R.id.tvContent);
        tvPositive = view.findViewById(R.id.tvPositive);
        tvNegative = view.findViewById(R.id.tvNegative);

        tvTips.getPaint().setFakeBoldText(true);
    }

    public void setNegative(String negative, final DialogInterface.OnClickListener listener) {
        // An empty or null label hides the negative button and turns the positive one into a
        // single wide button: 15dp text, a 25dp left margin and a 200 by 40dp size, each converted
        // to pixels for the current display.
        if (AppUtils.isEmptyOrNull(negative)) {
            tvNegative.setVisibility(View.GONE);
            tvPositive.getPaint().setTextSize(AppUtils.dpToPx(getContext(), 15));
            LinearLayout.LayoutParams positiveLp = (LinearLayout.LayoutParams) tvPositive.getLayoutParams();
            positiveLp.leftMargin = AppUtils.dpToPx(getContext(), 25);
            positiveLp.width = AppUtils.dpToPx(getContext(), 200);
            positiveLp.height = AppUtils.dpToPx(getContext(), 40);
        } else {
            tvNegative.setText(negative);
            // Without a listener the click cancels the dialog; with one, the listener alone
            // decides whether the dialog closes.
            tvNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(AlertDialog.this, DialogInterface.BUTTON_NEGATIVE);
                    } else {
                        cancel();
                    }
                }
            });
        }
    }
    public void setPositive(String positive, final DialogInterface.OnClickListener listener) {
       // An empty label keeps the layout's default text, but the click handler is installed either
       // way.
       if (!AppUtils.isEmptyOrNull(positive)) {
           tvPositive.setText(positive);
       }
        tvPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(AlertDialog.this, DialogInterface.BUTTON_POSITIVE);
                } else {
                    cancel();
                }
            }
        });
    }
    public void setTitle(String title) {
        if (!AppUtils.isEmptyOrNull(title)) {
            tvTips.setText(title);
        }
    }
    public void setContent(String content) {
        tvContent.setText(content);
    }
}
