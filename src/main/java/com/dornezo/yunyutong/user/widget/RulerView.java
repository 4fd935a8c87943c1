/*
 * Draws a horizontal ruler that the user drags or flings to change an integer value, with a fixed
 * indicator line at the centre. Finger moves and Scroller fling steps both add pixel deltas to
 * scrollOffset. applyOffset turns each whole tickSpacing of that offset into a value change, and
 * settleValue rounds the remainder when a gesture or fling ends; both keep value within
 * 0..maxValue. notifyValueChanged converts the raw value for the listener according to step.
 * onDraw paints ticks outward from the centre using value and the leftover scrollOffset, with
 * sizes cached in onLayout.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.utils.AppUtils;

/**
 * 尺子控件
 */
public class RulerView extends View {

    /**
     * This is a raw tick count, not the shown number. With step 2, a value of 50 is reported and
     * labelled as 25; with step 10, it is multiplied by scale.
     */
    public int value = 50;//当前值
    public int maxValue = 100;//最大值
    /**
     * Only 2 and 10 produce labels and listener callbacks; other steps still draw ticks.
     */
    public int step = 2;//步长

    //长、短刻线长度
    public final int longTickLength = AppUtils.dpToPx(getContext(), 27);
    public final int shortTickLength = AppUtils.dpToPx(getContext(), 17);
    //刻线的开始位置Y
    public int longTickTop = AppUtils.dpToPx(getContext(), 8.5f);
    public int shortTickTop = AppUtils.dpToPx(getContext(), 13.5f);

    public int tickSpacing = AppUtils.dpToPx(getContext(), 7.5f);//刻线间隔
    public int lastTouchX;//上一次滑动的X点位置

    public float strokeWidth = AppUtils.dpToPx(getContext(), 1);//刻线宽度
    public float textSize = 13 * getContext().getResources().getDisplayMetrics().scaledDensity + 0.5f;//文字大小
    public int textBottomMargin = AppUtils.dpToPx(getContext(), 10);
    public int viewWidth;//view宽
    public int viewHeight;

    /**
     * Pixel drag distance not yet turned into whole ticks. It is positive when the finger moves
     * left, which raises value.
     */
    public int scrollOffset;//滑动距离
    public Scroller scroller = new Scroller(getContext());//弹性滑动
    public int minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();//最小滑行速度
    public VelocityTracker velocityTracker;//获取手指拖动的速度

    public float scale = 1;//刻度跟实际值的倍数
    public OnValueChangeListener valueChangeListener;

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 手指滑动的时候，尺子也随着滑动，计算滑动距离，并改变当前值
     */
    public final void applyOffset() {
        // Integer division truncates toward zero. With tickSpacing 20, an offset of 45 moves value
        // by 2 and keeps 5, and -45 moves it by -2 and keeps -5.
        int offset = scrollOffset / tickSpacing;//滑动的尺子刻度
        if (Math.abs(offset) > 0) {
            value = value + offset;//改变当前值
            scrollOffset -= offset * tickSpacing;//移动后点坐标

            // Reaching either end pins value, drops the leftover offset and stops any fling so it
            // cannot keep pushing past the bound.
            if (value <= 0 || value > maxValue) {//值超过边界
                value = value <= 0 ? 0 : maxValue;
                scrollOffset = 0;
                scroller.forceFinished(true);//强制滑动停止
            }
            notifyValueChanged();
        }
        // Redraws even when no whole tick was crossed, so the ruler follows drags smaller than one
        // tick.
        postInvalidate();
    }

    /**
     * 滑动停止时，按整数刻度校正当前值，并重置偏移量
     */
    public final void settleValue() {
        // Rounds to the nearest tick, then clamps to 0..maxValue. With tickSpacing 20, a leftover
        // of 12 px adds 1 and a leftover of 9 px adds 0.
        int offset = Math.round((float) scrollOffset / tickSpacing);
        value += offset;
        value = (value <= 0) ? 0 : value;
        value = (value > maxValue) ? maxValue : value;
        // lastTouchX goes back to 0 because the fling started on release begins at x 0, so
        // computeScroll's first delta is measured from the same origin.
        lastTouchX = 0;
        scrollOffset = 0;//重置滑动偏移量
        notifyValueChanged();
        postInvalidate();
    }

    /**
     * 触发接口
     */
    public final void notifyValueChanged() {
        if (valueChangeListener != null) {
            // Step 10 reports value times scale and step 2 reports half the value; any other step
            // sends nothing.
            if (step == 10) {
                valueChangeListener.onValueChange(value * scale);
            }
            if (step == 2) {
                valueChangeListener.onValueChange(value / 2f);
            }
        }
    }

    @Override
    public final void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {//滑行中
            // On the fling's last frame, the fractional remainder is snapped to a tick instead of
            // being applied as another move.
            if (scroller.getCurrX() == scroller.getFinalX()) {//滑行后，有可能有小数点，需要校正为整数点
                settleValue();
            } else {//计算移动距离
                int currX = scroller.getCurrX();
                // Fling positions are fed through the same path as finger moves, with lastTouchX
                // holding the previous Scroller x.
                scrollOffset += (lastTouchX - currX);
                applyOffset();
                lastTouchX = currX;
            }
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Asks the parent not to intercept on every dispatched event, so scrolling containers do
        // not take horizontal drags; ACTION_UP and ACTION_CANCEL release this.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        Paint tickPaint = new Paint();
        tickPaint.setStrokeWidth(strokeWidth);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getResources().getColor(R.color.white_trans_90));
        textPaint.setTextSize(textSize);
        int centerX = viewWidth / 2;

        float textMeasureWidth = Layout.getDesiredWidth("0", textPaint);//测量字宽
        int index = 0;
        // The loop variable only bounds the number of passes. With viewWidth 300 and tickSpacing
        // 20, there are 31 passes. index is the tick distance from the centre, and each pass draws
        // one tick on each side.
        for (int offset = 0; offset <= 4 * viewWidth; offset += tickSpacing * 2) {
            int measuredLength = String.valueOf(value + index).length();
            // Subtracting scrollOffset shifts the whole scale by the drag smaller than one tick,
            // so the ruler moves smoothly between value changes.
            int pos = centerX - scrollOffset;
            float offsetX = pos + tickSpacing * index;//刻线X轴偏移量
            if (offsetX + getPaddingRight() < viewWidth) {//防止越界
                // A remainder of 0 marks a labelled major tick. A remainder of 5 arises with step
                // 10 and marks the half-way tick, which is long but unlabelled.
                if ((value + index) % step == 0 || (value + index) % step == 5) {//整数刻线
                    // Ticks above maxValue are skipped on this side, as ticks below 0 are on the
                    // left.
                    if ((value + index) <= maxValue) {
                        tickPaint.setColor(getResources().getColor(R.color.white));//设置整数刻线颜色
                        canvas.drawLine(offsetX, getPaddingTop() + longTickTop, offsetX, longTickLength + longTickTop, tickPaint);//绘制整数刻线
                        switch (step) {
                            // For example, raw 14 is labelled 7 and centred as one character,
                            // while raw 24 is labelled 12 and centred as two.
                            case 2://步长为2，显示值的一半
                                //如果是个位数，显示一个字符宽度，10或者更大，显示2个字符宽
                                canvas.drawText(String.valueOf((value + index) / 2), offsetX - ((value + index < 20 ? textMeasureWidth * 1 : textMeasureWidth * 2) / 2),
                                        getHeight() - textMeasureWidth, textPaint);
                                break;
                            case 10://步长为10，按倍数显示一位小数，半刻度(5)不显示文字
                                if ((value + index) % step != 5) {
                                    // The label is the raw value times scale, rounded to one
                                    // decimal; raw 130 with scale 0.1 shows 13.0. Centring uses
                                    // the digit count of the raw value.
                                    canvas.drawText(String.valueOf(AppUtils.roundFloat((value + index) * scale, 1)), offsetX - (measuredLength * textMeasureWidth) / 2.0f,
                                            getHeight() - textBottomMargin, textPaint);
                                }
                                break;
                        }
                    }
                } else {
                    if ((value + index) <= maxValue) {
                        tickPaint.setColor(getResources().getColor(R.color.white_trans_60));//设置短刻线颜色
                        canvas.drawLine(offsetX, getPaddingTop() + shortTickTop, offsetX, shortTickLength + shortTickTop, tickPaint);
                    }
                }
            }

            // Mirror pass for ticks left of centre, drawn only while they lie right of the left
            // padding.
            int offsetX2 = pos - tickSpacing * index;
            if (offsetX2 > getPaddingLeft()) {
                if ((value - index) % step == 0 || (value - index) % step == 5) {
                    if ((value - index) >= 0) {
                        tickPaint.setColor(getResources().getColor(R.color.white));
                        canvas.drawLine(offsetX2, getPaddingTop() + longTickTop, offsetX2, longTickLength + longTickTop, tickPaint);
                        switch (step) {
                            case 2:
                                canvas.drawText(String.valueOf((value - index) / 2), offsetX2 - ((value - index < 20 ? textMeasureWidth * 1 : textMeasureWidth * 2) / 2),
                                        getHeight() - textMeasureWidth, textPaint);
                                break;
                            case 10:
                                if ((value - index) % step != 5) {
                                    canvas.drawText(String.valueOf(AppUtils.roundFloat((value - index) * scale, 1)), offsetX2 - (String.valueOf(value - index).length() * textMeasureWidth) / 2.0f,
                                            getHeight() - textBottomMargin, textPaint);
                                }
                                break;
                        }
                    }
                } else {
                    if ((value - index) >= 0) {
                        tickPaint.setColor(getResources().getColor(R.color.white_trans_60));
                        canvas.drawLine(offsetX2, getPaddingTop() + shortTickTop, offsetX2, shortTickLength + shortTickTop, tickPaint);
                    }
                }
            }
            index++;
        }
        canvas.restore();

        //中间指示线
        int indicatorLineWidth = AppUtils.dpToPx(getContext(), 1.5f);
        canvas.save();
        Paint indicatorPaint = new Paint();
        indicatorPaint.setStrokeWidth(indicatorLineWidth);
        indicatorPaint.setColor(getResources().getColor(R.color.ruler_index_color));
        canvas.drawLine(viewWidth / 2, 0, viewWidth / 2, viewHeight, indicatorPaint);
        canvas.restore();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // These cached sizes give onDraw its centre and loop bound.
        viewWidth = getWidth();
        viewHeight = getHeight();
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int currX = (int) event.getX();

        // Obtained on the first event and recycled on up or cancel, so each gesture gets a fresh
        // tracker.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN://按下，强制滑动停止
                scroller.forceFinished(true);
                lastTouchX = currX;
                // A new press discards any leftover offset and halts a running fling before
                // tracking from the touch point.
                scrollOffset = 0;
                lastTouchX = currX;//获取点击的X轴坐标
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                settleValue();
                // With units of 1000, velocity is in pixels per second and is compared with the
                // system's minimum fling speed. The fling has an unbounded range, and
                // computeScroll feeds its movement back as offsets.
                velocityTracker.computeCurrentVelocity(1000);
                float xVelocity = velocityTracker.getXVelocity();//抬起手指时的速度
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(xVelocity) > minFlingVelocity) {//速度足够时惯性滑行
                    scroller.fling(0, 0, (int) xVelocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                // When the finger moves left, lastTouchX minus currX is positive, which raises
                // value.
                scrollOffset += (lastTouchX - currX);
                applyOffset();
                lastTouchX = currX;
                return true;
        }

        lastTouchX = currX;
        return true;
    }

    /**
     * Sets the raw value without clamping to 0..maxValue, then notifies and redraws.
     */
    public void setValue(int value) {
        this.value = value;
        notifyValueChanged();
        postInvalidate();
    }

    public void setValueToChange(int toAdd) {
        // Changes that would leave 0..maxValue are ignored, not clamped. With value 98, maxValue
        // 100 and toAdd 5, value stays 98.
        if ((value + toAdd) >= 0 && (value + toAdd) <= maxValue) {
            this.value = value + toAdd;
            notifyValueChanged();
            postInvalidate();
        }
    }

    /**
     * Returns value times scale for every step, while notifyValueChanged halves the value for step
     * 2.
     */
    public float getValue() {
        return value * scale;
    }


    public void setScale(float scale) {
        // Only stored; it takes effect at the next notification or redraw.
        this.scale = scale;
    }

    public void setValueChangeListener(OnValueChangeListener listener) {
        this.valueChangeListener = listener;
    }

    public interface OnValueChangeListener {
        void onValueChange(float currentVal);
    }
}
