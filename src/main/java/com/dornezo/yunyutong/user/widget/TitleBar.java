/*
 * Builds a title bar from an inflated layout holding a bold title, left, right and extra text
 * views and a divider, configured from XML attributes at construction. The constructor reads all
 * attributes and recycles the attribute array before touching any child view. The public setters
 * find the same children by id on each call, so they act on whatever the layout inflated.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dornezo.yunyutong.user.R;
import androidx.core.content.ContextCompat;

public class TitleBar extends ConstraintLayout {

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs, 4);
        inflate(context, R.layout.widget_title_bar, this);
        // The indices read below are positions in R.styleable.TitleBar. Reordering that array
        // changes which attribute each read picks up.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar, 4, 0);
        //图标
        Drawable leftIcon = a.getDrawable(4);
        Drawable rightIcon = a.getDrawable(6);
        Drawable extraIcon = a.getDrawable(2);
        //文字
        String title = a.getString(9);
        String leftText = a.getString(5);
        String rightText = a.getString(7);
        String extraText = a.getString(3);
        //颜色
        int dividerColor = a.getColor(1, ContextCompat.getColor(context, R.color.colorDivider));
        int backgroundColor = a.getColor(0, 0xffffffff);
        int textColor = a.getColor(8, ContextCompat.getColor(context, R.color.colorFirstTitle));
        // Recycled once every value has been read; no attribute may be read after this point.
        a.recycle();
        //view
        TextView leftTv = findViewById(R.id.tb_left);
        TextView rightTv = findViewById(R.id.tb_right);
        TextView extraTv = findViewById(R.id.tb_extra);
        TextView titleTv = findViewById(R.id.tb_title);
        // The left icon goes at the start of its text and the right and extra icons at the end,
        // each at intrinsic size. A missing icon leaves the layout's own drawables untouched.
        if (leftIcon != null) {
            leftTv.setCompoundDrawablesRelativeWithIntrinsicBounds(leftIcon, null, null, null);
        }
        if (rightIcon != null) {
            rightTv.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, rightIcon, null);
        }
        if (extraIcon != null) {
            extraTv.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, extraIcon, null);
        }
        // Text is replaced only when non-empty, so an unset attribute keeps whatever the layout
        // supplies. The title, by contrast, is always set.
        if (!TextUtils.isEmpty(leftText)) {
            leftTv.setText(leftText);
        }
        if (!TextUtils.isEmpty(rightText)) {
            rightTv.setText(rightText);
        }
        if (!TextUtils.isEmpty(extraText)) {
            extraTv.setText(extraText);
        }
        titleTv.setText(title);
        // Fake bold thickens the strokes of the current typeface instead of switching to a bold
        // font.
        titleTv.getPaint().setFakeBoldText(true);//粗体

        //颜色设置
        findViewById(R.id.tb_divider).setBackgroundColor(dividerColor);
        leftTv.setTextColor(textColor);
        rightTv.setTextColor(textColor);
        extraTv.setTextColor(textColor);
        titleTv.setTextColor(textColor);
        setBackgroundColor(backgroundColor);
    }

    public void setTitleText(String title) {
        TextView titleTv = findViewById(R.id.tb_title);
        titleTv.setText(title);
    }

    /**
     * Takes a string resource id, not a number to display.
     */
    public void setTitleText(int title) {
        TextView titleTv = findViewById(R.id.tb_title);
        titleTv.setText(title);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only delegates, so measuring behaves as in ConstraintLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setExtraClickListener(OnClickListener listener) {
        findViewById(R.id.tb_extra).setOnClickListener(listener);
    }

    /**
     * Visibility takes View.VISIBLE, INVISIBLE or GONE, as with the left and right setters below.
     */
    public void setExtraVisibility(int visibility) {
        findViewById(R.id.tb_extra).setVisibility(visibility);
    }

    public void setLeftClickListener(OnClickListener listener) {
        findViewById(R.id.tb_left).setOnClickListener(listener);
    }

    public void setLeftVisibility(int visibility) {
        findViewById(R.id.tb_left).setVisibility(visibility);
    }

    public void setRightClickListener(OnClickListener listener) {
        findViewById(R.id.tb_right).setOnClickListener(listener);
    }

    public void setRightVisibility(int visibility) {
        findViewById(R.id.tb_right).setVisibility(visibility);
    }
}
