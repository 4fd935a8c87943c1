/*
 * A number stepper: a RelativeLayout with an EditText between two button zones whose "-" and "+"
 * signs are drawn in onDraw. A press on the left zone lowers num, never below 0. A press on the
 * right zone raises it up to maxNum, where a negative value means no limit, and calls
 * listener.onMax when the limit blocks the step. Each accepted step goes through setNum, which
 * writes the number into the EditText. setMax also widens the EditText's length filter.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.utils.AppUtils;

public class NumPicker extends RelativeLayout {

    /**
     * Starts at 1 and is mirrored into the EditText by setNum.
     */
    public int num = 1;
    /**
     * The default 99 matches the two-character length filter.
     */
    public int maxNum = 99;
    public int buttonWidth;

    public EditText input;

    public Paint borderPaint;
    public TextPaint textPaint;
    public float radius;
    public float textY;

    public OnNumChangeListener listener;

    public NumPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Setting a background also lets this ViewGroup draw, so onDraw runs.
        setBackgroundColor(getResources().getColor(R.color.white));

        buttonWidth = AppUtils.dpToPx(getContext(), 26);
        input = new EditText(getContext());
        input.getPaint().setTextSize(AppUtils.dpToPx(getContext(), 14));
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        input.setTextColor(getResources().getColor(R.color.colorFirstTitle));
        input.setPadding(0, 0, 0, 0);
        input.setBackground(null);
        // Typed input is limited to two characters until setMax widens it.
        InputFilter[] filters = {new InputFilter.LengthFilter(2)};
        input.setFilters(filters);
        input.setText(num + "");

        input.addTextChangedListener(new NumPickerTextWatcher(this));
        // These size and centering rules are overridden by onLayout, which stretches the input
        // between the buttons.
        LayoutParams inputParams = new LayoutParams(
                AppUtils.dpToPx(getContext(), 33), AppUtils.dpToPx(getContext(), 24));
        inputParams.addRule(CENTER_IN_PARENT);

        input.setLayoutParams(inputParams);
        addView(input);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(getContext().getResources().getColor(R.color.monitor_hori_thin_line));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(AppUtils.dpToPx(getContext(), 1));

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(AppUtils.dpToPx(getContext(), 14));
        textPaint.setColor(getContext().getResources().getColor(R.color.colorFirstTitle));


        radius = AppUtils.dpToPx(getContext(), 2);
    }


    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF border = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(border, radius, radius, borderPaint);

        canvas.drawLine(buttonWidth, 0, buttonWidth, getHeight(), borderPaint);
        canvas.drawLine(getWidth() - buttonWidth, 0, getWidth() - buttonWidth, getHeight(), borderPaint);


        Rect bounds1 = new Rect();
        Rect bounds2 = new Rect();
        Rect bounds = new Rect();
        String numStr = num + "";
        textPaint.getTextBounds("-", 0, 1, bounds1);
        textPaint.getTextBounds("+", 0, 1, bounds2);
        textPaint.getTextBounds(numStr, 0, numStr.length(), bounds);

        // The offset is half the font's full height minus its bottom, which puts the text's visual
        // centre on the view's centre. For example, top −15 and bottom 4 give 9.5−4 = 5.5 pixels
        // below the centre.
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float descent = fontMetrics.bottom;
        float offset = (fontMetrics.bottom - fontMetrics.top) / 2 - descent;

        textY = getHeight() / 2 + offset;

        // The x position uses integer division to centre each sign in its button zone.
        canvas.drawText("-", buttonWidth / 2 - bounds1.width() / 2, textY, textPaint);
        canvas.drawText("+", getWidth() - buttonWidth / 2 - bounds2.width() / 2, textY, textPaint);
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The input fills the space between the two button zones at full height.
        input.layout(buttonWidth, 0, r - l - buttonWidth, b - t);
    }

    public boolean numChanged;

    /**
     * Only ACTION_DOWN changes num, and presses in the middle are left to the EditText. When the
     * limit blocks a step the increment is undone and setNum is skipped. For example, with maxNum
     * 5 and num 5, num goes to 6, back to 5, and onMax fires.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            RectF minusRect = new RectF(0, 0, buttonWidth, getHeight());
            RectF plusRect = new RectF(getWidth() - buttonWidth, 0, getWidth(), getHeight());
            if (minusRect.contains(x, y)) {
                num--;
                if (num < 0) {
                    num = 0;
                }
                numChanged = true;
                setNum(num);
            } else if (plusRect.contains(x, y)) {
                num++;
                // a negative maximum means no limit
                if (maxNum >= 0) {
                    if (num> maxNum) {
                        num--;
                        if (listener != null) {
                            listener.onMax();
                        }
                        return super.onTouchEvent(event);
                    }
                }
                numChanged = true;
                setNum(num);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * There is no range check here. The text still passes through the length filter.
     */
    public void setNum(int num) {
        this.num = num;
        input.setText(num + "");
    }

    public int getNum() {
        return num;
    }

    /**
     * The filter grows to the digit count of max but never drops below 2, so setMax(150) allows 3
     * characters. A negative max keeps the old filter, and num is not clamped.
     */
    public void setMax(int max) {
        this.maxNum = max;
        if (max >= 0) {
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                    Math.max(2, String.valueOf(max).length()))});
        }
    }


    public void setOnNumChangedListener(OnNumChangeListener listener) {
        this.listener = listener;
    }

    /**
     * onTouchEvent calls onMax when the plus press is over the limit.
     */
    public interface OnNumChangeListener {
        void onChanged(int num);

        void onMax();
    }
}
