/*
 * Circular progress view: a full ring in insideColor is drawn with an arc in outsideColor over it,
 * clockwise from the top, covering progress out of maxProgress. Colors and sizes are read from
 * styled attributes in the constructor and used on each onDraw and onMeasure. setProgress
 * validates, clamps and invalidates; the other setters only store their values.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.utils.AppUtils;

/**
 * 自定义进度图控件
 */
public class CustomCircleProgressBar extends View {
    public int insideColor;// 内圈进度条颜色
    public int outsideColor;// 外圈进度条颜色
    public int progressTextColor;// 进度文字颜色
    public int maxProgress;// 最大进度
    public float outsideRadius;// 外圆半径
    public float progressWidth;// 进度条宽度
    public float progressTextSize;// 进度字体大小
    public float progress;// 当前进度
    public Paint paint;// 画笔

    public CustomCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // 获取自定义的属性
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomCircleProgressBar, 0, 0);
        // These getters take indexes into the CustomCircleProgressBar styleable array, so each
        // number must match the position of its attribute in that styleable.
        outsideColor = ta.getColor(4, getResources().getColor(R.color.colorPrimary));
        outsideRadius = ta.getDimension(5, AppUtils.dpToPx(getContext(), 60));
        insideColor = ta.getColor(2,
                getResources().getColor(R.color.colorPrimary));
        progressTextColor = ta.getColor(7, getResources().getColor(R.color.colorPrimary));
        progressTextSize = ta.getDimension(8, AppUtils.dpToPx(getContext(), 14));
        progressWidth = ta.getDimension(0, AppUtils.dpToPx(getContext(), 10));
        progress = ta.getFloat(6, 50);
        maxProgress = ta.getInt(3, 100);
        ta.getInt(1, 3);
        // The TypedArray is returned to its pool here, so all attribute reads must come before
        // this call.
        ta.recycle();
        // 创建画笔
        paint = new Paint();
    }

    private String getProgressText() {
        return (int) (progress / maxProgress * 100) + "%";
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre is half the width on both axes, so the ring assumes a square view. The radius
        // is pulled in by half the stroke so the stroke stays inside; e.g. width 200 and stroke 20
        // give centre 100 and radius 90.
        int centre = (int) (getWidth() * 0.5f);
        int radius = (int) (centre - progressWidth / 2);
        paint.setColor(insideColor);
        // 设置画笔风格
        paint.setStyle(Paint.Style.STROKE);
        // 设置画笔宽度
        paint.setStrokeWidth(progressWidth);
        // 抗锯齿
        paint.setAntiAlias(true);
        // 画圆形
        canvas.drawCircle(centre, centre, radius, paint);
        // 进度
        int percent = (int) (progress * 100 / maxProgress);
        // percent is truncated to an integer, and the sweep is integer math too; e.g. progress 33
        // of 100 gives 33, and a sweep of 11880 / 100 = 118 degrees.
        if (progress > 0) {
            paint.setColor(outsideColor);
            RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
            // 用于定义的圆弧的形状和大小的界限
            int startAngle = 270;
            // Android measures 270 degrees clockwise from 3 o'clock, which is 12 o'clock, so the
            // arc starts at the top.
            canvas.drawArc(oval, startAngle, 360 * percent / 100, false, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An EXACTLY spec is used as given; AT_MOST and UNSPECIFIED both fall back to the natural
        // size 2 * outsideRadius + progressWidth, e.g. a 60dp radius and 10dp stroke give 130dp.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int mWidth;
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
        } else {
            mWidth = (int) (2 * outsideRadius + progressWidth);
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int mHeight;
        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        } else {
            mHeight = (int) (2 * outsideRadius + progressWidth);
        }
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * 设置进度
     *
     * @param progress 进度值
     */
    public synchronized void setProgress(int progress) {
        // Negative values throw, values above maxProgress are clamped to it, and invalidate then
        // schedules a redraw.
        if (progress < 0) {
            throw new IllegalArgumentException("progress should not be less than 0");
        }
        if (progress > maxProgress) {
            progress = maxProgress;
        }
        this.progress = progress;
        // 重新绘制
        invalidate();
    }

    public int getInsideColor() {
        return insideColor;
    }

    public synchronized int getMaxProgress() {
        return maxProgress;
    }

    public int getOutsideColor() {
        return outsideColor;
    }

    public float getOutsideRadius() {
        return outsideRadius;
    }

    public synchronized float getProgress() {
        return progress;
    }

    public int getProgressTextColor() {
        return progressTextColor;
    }

    public float getProgressTextSize() {
        return progressTextSize;
    }

    public float getProgressWidth() {
        return progressWidth;
    }

    public void setInsideColor(int insideColor) {
        this.insideColor = insideColor;
    }

    /**
     * Negative values become 0; the current progress is not re-clamped, and no redraw is
     * requested.
     */
    public synchronized void setMaxProgress(int maxProgress) {
        if (maxProgress < 0) {
            maxProgress = 0;
        }
        this.maxProgress = maxProgress;
    }

    public void setOutsideColor(int outsideColor) {
        this.outsideColor = outsideColor;
    }

    public void setOutsideRadius(float outsideRadius) {
        this.outsideRadius = outsideRadius;
    }

    public void setProgressTextColor(int progressTextColor) {
        this.progressTextColor = progressTextColor;
    }

    public void setProgressTextSize(float progressTextSize) {
        this.progressTextSize = progressTextSize;
    }

    public void setProgressWidth(float progressWidth) {
        this.progressWidth = progressWidth;
    }
}
