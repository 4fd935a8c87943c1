/*
 * Update prompt dialog with a title, content, an optional negative button, a positive button and a
 * close icon that cancels it. Callers configure it through the setters after construction, and the
 * view fields are public so callers can also reach them directly. No button tap dismisses the
 * dialog by itself; that is left to the supplied listeners.
 */
package com.dornezo.yunyutong.user.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.utils.AppUtils;

public class UpdateDialog extends Dialog {
  public TextView tvTitle;
  public TextView tvContent;
  public TextView tvNegative;
  public TextView tvPositive;
  public ImageView ivClose;

  public UpdateDialog(@NonNull Context context) {
    super(context, R.style.base_dialog_style);
    View root = LayoutInflater.from(context).inflate(R.layout.dialog_update, null, false);
    setContentView(root);
    tvTitle = root.findViewById(R.id.tvTitle);
    tvContent = root.findViewById(R.id.tvContent);
    tvNegative = root.findViewById(R.id.tvNegative);
    tvPositive = root.findViewById(R.id.tvPositive);
    ivClose = root.findViewById(R.id.ivClose);
    ivClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cancel();
      }
    });
  }

  /**
   * True makes back presses and outside taps unable to dismiss the dialog and hides the close
   * icon. False only restores cancelability and leaves the icon's visibility unchanged.
   */
  public void setMandatory(boolean value) {
    setCancelable(!value);
    if (value) {
      ivClose.setVisibility(View.GONE);
    }
  }

  /**
   * Empty or null text hides the negative button and gives the positive button 30dp margins on
   * each side. Otherwise the text is shown and taps report BUTTON_NEGATIVE to the listener, if one
   * is given.
   */
  public void setNegative(String text, final DialogInterface.OnClickListener listener) {
    if (TextUtils.isEmpty(text)) {
      tvNegative.setVisibility(View.GONE);
      ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tvPositive.getLayoutParams();
      layoutParams.leftMargin = AppUtils.dpToPx(getContext(), 30);
      layoutParams.rightMargin = AppUtils.dpToPx(getContext(), 30);
    } else {
      tvNegative.setText(text);
      tvNegative.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onClick(UpdateDialog.this, DialogInterface.BUTTON_NEGATIVE);
          }
        }
      });
    }
  }

  /**
   * The listener is called without a null check, so it must be non-null.
   */
  public void setPositive(String text, final DialogInterface.OnClickListener listener) {
    tvPositive.setText(text);
    tvPositive.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onClick(UpdateDialog.this, DialogInterface.BUTTON_POSITIVE);
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  public void setContent(String content) {
    tvContent.setText(content);
  }

  /**
   * Because it takes a String, this overloads Dialog's CharSequence setTitle and writes to the
   * layout's title view. A CharSequence argument would still reach the window title.
   */
  public void setTitle(String title) {
    tvTitle.setText(title);
  }
}
