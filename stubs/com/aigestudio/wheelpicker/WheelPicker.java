// Stand-in for AigeStudio's WheelPicker (not served by a registry): a vertical wheel of items with the selected
// one centred; dragging or flinging scrolls it, and when it comes to rest on an item the listener is told.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private static final int VISIBLE_ITEMS = 7;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller scroller;
    private final int itemHeight;
    private List<?> data = new ArrayList<>();
    private OnItemSelectedListener listener;
    private VelocityTracker velocityTracker;
    /** Scroll position in pixels; item i is centred at i * itemHeight. */
    private int offset;
    private float lastY;
    private boolean settling;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        // The AttributeSet only reaches View here, whereas AigeStudio's WheelPicker reads its own
        // styled attributes (visible item count, text size, colours) from it, so those XML
        // settings have no effect in this stub; the count stays at 7 and the text at 18sp, black
        // for the selected item and gray for the rest.
        super(context, attrs);
        scroller = new Scroller(context);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        itemHeight = (int) (paint.getTextSize() * 2);
    }

    public void setData(List data) {
        this.data = data != null ? data : new ArrayList<>();
        scroller.forceFinished(true);
        offset = Math.max(0, Math.min(offset, maxOffset()));
        requestLayout();
        invalidate();
    }

    /** Centres the item at the given position, without telling the listener. */
    public void setSelectedItemPosition(int position) {
        scroller.forceFinished(true);
        settling = false;
        offset = Math.max(0, Math.min(position * itemHeight, maxOffset()));
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private int maxOffset() {
        return Math.max(0, data.size() - 1) * itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        for (Object item : data) {
            width = Math.max(width, paint.measureText(String.valueOf(item)));
        }
        setMeasuredDimension(
                resolveSize((int) width + itemHeight + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f;
        int selected = Math.round((float) offset / itemHeight);
        int first = Math.max(0, selected - VISIBLE_ITEMS / 2 - 1);
        int last = Math.min(data.size() - 1, selected + VISIBLE_ITEMS / 2 + 1);
        for (int i = first; i <= last; i++) {
            float y = centerY + i * itemHeight - offset;
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (VISIBLE_ITEMS / 2f)));
            paint.setColor(i == selected ? Color.BLACK : Color.GRAY);
            paint.setAlpha((int) (255 * (1 - distance * 0.8f)));
            canvas.drawText(String.valueOf(data.get(i)), centerX, y + paint.getTextSize() / 3, paint);
        }
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(getPaddingLeft(), centerY - itemHeight / 2f, getWidth() - getPaddingRight(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(getPaddingLeft(), centerY + itemHeight / 2f, getWidth() - getPaddingRight(), centerY + itemHeight / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                settling = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                offset = Math.max(0, Math.min(maxOffset(), offset - (int) (event.getY() - lastY)));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (Math.abs(velocity) > itemHeight * 2) {
                    scroller.fling(0, offset, 0, -velocity, 0, 0, 0, maxOffset());
                    settling = true;
                    postInvalidateOnAnimation();
                } else {
                    settle();
                }
                break;
            default:
                break;
        }
        lastY = event.getY();
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            postInvalidateOnAnimation();
        } else if (settling) {
            settle();
        }
    }

    /** Scrolls to the nearest item, and reports it once the wheel rests there. */
    private void settle() {
        int position = Math.max(0, Math.min(data.size() - 1, Math.round((float) offset / itemHeight)));
        int target = position * itemHeight;
        if (target != offset) {
            scroller.startScroll(0, offset, 0, target - offset, 200);
            settling = true;
            postInvalidateOnAnimation();
            return;
        }
        settling = false;
        invalidate();
        if (listener != null) {
            listener.onItemSelected(this, data.get(position), position);
        }
    }
}
