/*
 * Draws a weight range indicator, with no touch handling. The parts are a grey track, a pink band
 * between normalMin and normalMax with end dots and gram labels above, a ringed thumb at curValue,
 * a tag icon below it, and a bubble reading the current value. Each horizontal position is mapped
 * linearly from min to max onto a track inset 25dp from the left and 20dp from the right. The
 * setters only store values, so callers set min, max, the normal range and curValue, then request
 * a redraw.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.utils.AppUtils;

/**
 * 双色进度条
 */
public class DoubleSeekbar extends View {
    /**
     * All values share one unit, labeled g when drawn, and max must differ from min because onDraw
     * divides by max - min.
     */
    public float min;
    public float max;
    public float normalMin;
    public float normalMax;
    public float curValue;
    public Paint thumbPaint, trackPaint, selectedPaint, bubblePaint;
    public TextPaint textPaint, bubbleTextPaint;

    public DoubleSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 轨道画笔
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(getResources().getColor(R.color.color_stroke));
        trackPaint.setStyle(Paint.Style.FILL);
        // 已滑动轨道画笔
        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setColor(getResources().getColor(R.color.pink));
        selectedPaint.setStyle(Paint.Style.FILL);
        // 轨道上的文字画笔
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getResources().getColor(R.color.colorSecondTitle));
        textPaint.setTextSize(AppUtils.dpToPx(getContext(), 11));
        // 游标画笔
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 气泡上的文字画笔
        bubbleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        bubbleTextPaint.setColor(getResources().getColor(R.color.white));
        bubbleTextPaint.setTextSize(AppUtils.dpToPx(getContext(), 11));
        // 气泡画笔
        bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubblePaint.setColor(getResources().getColor(R.color.color_cur_weight));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track runs from left to right with a length equal to bar, so min maps to left and
        // max to right. All three are derived from getWidth(), the view's own width.
        int bar = getWidth() - AppUtils.dpToPx(getContext(), 45);
        int left = AppUtils.dpToPx(getContext(), 25);
        int right = getWidth() - AppUtils.dpToPx(getContext(), 20);
        // 获取普通体重范围
        int normalMinLoction = (int) (left + (bar * ((normalMin - min) / (max - min))));
        int normalMaxLoction = (int) (left + (bar * ((normalMax - min) / (max - min))));
        // Clamping only affects where the thumb is drawn; the bubble text below still shows the
        // unclamped curValue.
        float current = curValue > max ? max : (curValue < min ? min : curValue);
        // E.g. min 2000, max 4000, left 75px, bar 300px and curValue 3000 give 75 + 300 * 0.5 =
        // 225px.
        int curLocation = (int) (left + (bar * ((current - min) / (max - min))));
        // 进度条背景
        canvas.drawRoundRect(left, AppUtils.dpToPx(getContext(), 22), right, AppUtils.dpToPx(getContext(), 23.5f), 10f, 10f, trackPaint);
        // 普通体重范围
        canvas.drawRect(normalMinLoction, AppUtils.dpToPx(getContext(), 21.25f), normalMaxLoction, AppUtils.dpToPx(getContext(), 24.25f), selectedPaint);
        // Round caps at both band ends are 7.5dp circles centered on each bound, sharing the
        // 22.75dp vertical center of the track and band.
        canvas.drawOval(normalMinLoction - AppUtils.dpToPx(getContext(), 3.75f), AppUtils.dpToPx(getContext(), 19),
                normalMinLoction + AppUtils.dpToPx(getContext(), 3.75f), AppUtils.dpToPx(getContext(), 26.5f), selectedPaint);
        canvas.drawOval(normalMaxLoction - AppUtils.dpToPx(getContext(), 3.75f), AppUtils.dpToPx(getContext(), 19),
                normalMaxLoction + AppUtils.dpToPx(getContext(), 3.75f), AppUtils.dpToPx(getContext(), 26.5f), selectedPaint);
        // 进度条游标
        thumbPaint.setColor(getResources().getColor(R.color.white));
        thumbPaint.setStyle(Paint.Style.FILL);
        // The thumb uses the same oval twice, first a white fill and then a 2dp ring on top;
        // thumbPaint is shared and reconfigured on every draw.
        canvas.drawOval(curLocation - AppUtils.dpToPx(getContext(), 3.75f), AppUtils.dpToPx(getContext(), 19),
                curLocation + AppUtils.dpToPx(getContext(), 3.75f), AppUtils.dpToPx(getContext(), 26.5f), thumbPaint);
        thumbPaint.setColor(getResources().getColor(R.color.color_cur_weight));
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(AppUtils.dpToPx(getContext(), 2));
        canvas.drawOval(curLocation - AppUtils.dpToPx(getContext(), 3.75f), AppUtils.dpToPx(getContext(), 19),
                curLocation + AppUtils.dpToPx(getContext(), 3.75f), AppUtils.dpToPx(getContext(), 26.5f), thumbPaint);
        // 绘制区间的文字
        String normalMinText = (int) normalMin + "g";
        String normalMaxText = (int) normalMax + "g";
        Rect normalMinBound = new Rect();
        Rect normalMaxBound = new Rect();
        textPaint.getTextBounds(normalMinText, 0, normalMinText.length(), normalMinBound);
        textPaint.getTextBounds(normalMaxText, 0, normalMaxText.length(), normalMaxBound);
        // Labels are centered on their bound positions, and using the text height as the baseline
        // puts them at the top edge of the view.
        canvas.drawText(normalMinText, normalMinLoction - normalMinBound.width() / 2, normalMinBound.height(), textPaint);
        canvas.drawText(normalMaxText, normalMaxLoction - normalMaxBound.width() / 2, normalMaxBound.height(), textPaint);
        // 游标选择符
        Bitmap icTag = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_tag_yellow, null);
        // The tag bitmap is decoded on every draw and centered horizontally under the thumb, 28dp
        // from the top.
        canvas.drawBitmap(icTag, curLocation - icTag.getWidth() / 2, AppUtils.dpToPx(getContext(), 28), new Paint());
        // 游标气泡
        String curWeight = "本次" + (int) curValue + "g";
        Rect curWeightBound = new Rect();
        bubbleTextPaint.getTextBounds(curWeight, 0, curWeight.length(), curWeightBound);
        int bubbleWidth = curWeightBound.width() + AppUtils.dpToPx(getContext(), 18);
        // The bubble is centered on the thumb and then kept inside the view. E.g. width 400,
        // bubble 100 and thumb 380 give left 330 and right 430, which is corrected to right 400
        // and left 300.
        int bubbleLeft = curLocation - bubbleWidth / 2;
        if (bubbleLeft < 0) {
            bubbleLeft = 0;
        }
        int bubbleRight = bubbleLeft + bubbleWidth;
        if (bubbleRight > getWidth()) {
            bubbleRight = getWidth();
            bubbleLeft = bubbleRight - bubbleWidth;
        }
        canvas.drawRoundRect(bubbleLeft, AppUtils.dpToPx(getContext(), 32.5f), bubbleRight, AppUtils.dpToPx(getContext(), 55.5f), 50f, 50f, bubblePaint);
        // The text is centered in the bubble, with its baseline at 36.5dp plus the text height,
        // inside the bubble's 32.5 to 55.5dp span.
        canvas.drawText(curWeight, bubbleLeft + bubbleWidth / 2 - curWeightBound.width() / 2,
                AppUtils.dpToPx(getContext(), 28) + AppUtils.dpToPx(getContext(), 8.5f) + curWeightBound.height(), bubbleTextPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec, while height is forced to exactly 56.5dp, just below
        // the bubble's bottom at 55.5dp.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(getContext(), 56.5f), MeasureSpec.EXACTLY));
    }

    public float getCurValue() {
        return curValue;
    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }

    public float getNormalMax() {
        return normalMax;
    }

    public float getNormalMin() {
        return normalMin;
    }

    public void setCurValue(float curValue) {
        this.curValue = curValue;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setNormalMax(float normalMax) {
        this.normalMax = normalMax;
    }

    public void setNormalMin(float normalMin) {
        this.normalMin = normalMin;
    }
}
