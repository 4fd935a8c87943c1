/*
 * Draws a scrolling strip chart with a heart-rate grid for 50–210 above a contraction grid for
 * 0–100. It also plots dataList samples as line segments and adds bitmap marks taken from status
 * bits. onLayout must run first, because it sets sampleSpacing, the trimmed drawing width and the
 * top and scale of each area, and heartToY and tocoToY depend on all of these. onDraw then paints
 * in a fixed order: the pink band, minute labels, half-column and full-column vertical lines,
 * horizontal lines, axis labels and then the data. pixelOffset shifts the minute labels and
 * scrollOffset shifts the vertical grid, and both are counted in samples.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.dashboard.Listener;
import com.dornezo.yunyutong.user.utils.AppUtils;

import java.math.BigDecimal;
import java.util.LinkedList;

public class MonitorView extends View {
    public int width;
    public int height;

    public Paint accentLinePaint;
    public Paint horiLinePaint;
    public Paint vertLinePaint;
    public Paint curvePaint;
    public TextPaint labelPaint;
    public Paint backgroundPaint;

    public Bitmap manualBeatBitmap;
    public Bitmap contractionBitmap;

    /**
     * Grid scroll counted in samples, which onDraw turns into pixels with sampleSpacing. onDraw
     * sets it back to 0 once it reaches one three-column block.
     */
    public int scrollOffset = 0;
    /**
     * Width of one grid column in pixels (56dp). Each minute label covers three columns.
     */
    public int minuteWidth;

    /**
     * Label scroll counted in samples and converted to pixels the same way as scrollOffset.
     */
    public int pixelOffset = 0;

    /**
     * Horizontal pixels between consecutive samples. onLayout overwrites the default of 2.
     */
    public float sampleSpacing = 2f;
    /**
     * Number of samples that fit across the view, at 40 samples per column.
     */
    public int windowSize = 360;
    public LinkedList<Listener.TimeData> dataList;

    public Listener.TimeData lastData;

    /**
     * Pixel y of the top value of each area, 210 bpm for heart and 100 for contraction.
     */
    public float heartTop;
    public float contractionTop;

    /**
     * Pixels per unit in each area, set in onLayout.
     */
    public float heartScale;
    public float contractionScale;

    public Context context;

    public boolean isShowContraction = true;

    public MonitorView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
        initPaints();
        init();
    }

    private void init() {
        this.context = context;
        initPaints();
    }

    /**
     * minuteWidth is set here, before any layout, because onLayout divides by it.
     */
    public final void initPaints() {
        minuteWidth = AppUtils.dpToPx(context, 56);
        int curveWidth = AppUtils.dpToPx(context, (float) 1.2);
        accentLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accentLinePaint.setColor(context.getResources().getColor(R.color.pink));
        accentLinePaint.setStrokeWidth(AppUtils.dpToPx(context, 0.5f));

        horiLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        horiLinePaint.setColor(context.getResources().getColor(R.color.monitor_hori_thin_line));
        horiLinePaint.setStrokeWidth(AppUtils.dpToPx(context, 0.5f));
        vertLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        vertLinePaint.setColor(context.getResources().getColor(R.color.monitor_vertical_line));
        vertLinePaint.setStrokeWidth(AppUtils.dpToPx(context, 0.5f));
        curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        curvePaint.setColor(context.getResources().getColor(R.color.black));
        curvePaint.setStrokeWidth(curveWidth);
        manualBeatBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.monitor_mark_manual_beat);
        contractionBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.monitor_mark_cont);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(context.getResources().getColor(R.color.mistyrose));

        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        labelPaint = new TextPaint();
        labelPaint.setTextSize(AppUtils.dpToPx(context, 13));
        labelPaint.setColor(context.getResources().getColor(R.color.colorFirstTitle));
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //粉色区域
        canvas.drawRect(0, heartToY(160), width, heartToY(110), backgroundPaint);
        // Label positions use blocks of three columns, each block one pixel wider than three
        // columns. For example, with minuteWidth 168, sampleSpacing 2 and pixelOffset 300, offset
        // is 600, startIndex is 1 and "2min" lands at x 1010−600=410. The label y is midway
        // between toco 98 and heart 46, which falls in the gap between the two areas.
        int offset = (int) (pixelOffset * sampleSpacing);
        int minute = minuteWidth * 3;
        int startIndex = offset / minute;//计算出起点下标
        int itemWidth = minute + 1;
        for (int i = (startIndex + 1); i < startIndex + 10; i++) {
            String s = i + "min";
            canvas.drawText(s, (itemWidth) * i - offset, (tocoToY(98) + heartToY(46)) / 2, labelPaint);
        }
        // This local shadows the field and is the pixel shift for the grid. The reset only happens
        // when startIndex is exactly 1, and it takes effect next frame because this frame still
        // draws with the shift read before the reset.
        int scrollOffset = (int) (this.scrollOffset * sampleSpacing);
        startIndex = scrollOffset / (minuteWidth * 3);//计算出起点下标
        if (startIndex == 1) {
            this.scrollOffset = 0;
        }
        // Half-column lines are drawn in the thin horizontal colour. The full-column pass below
        // puts the vertical colour back on the shared paint.
        vertLinePaint.setColor(context.getResources().getColor(R.color.monitor_hori_thin_line));
        for (int i = startIndex; i < startIndex + 24; i++) {
            canvas.drawLine(
                    minuteWidth * i + (minuteWidth / 2) - scrollOffset, heartToY(210),
                    minuteWidth * i + (minuteWidth / 2) - scrollOffset, heartToY(50), vertLinePaint);
            canvas.drawLine(
                    minuteWidth * i + (minuteWidth / 2) - scrollOffset, tocoToY(100),
                    minuteWidth * i + (minuteWidth / 2) - scrollOffset, tocoToY(0), vertLinePaint);
        }
        // Accent lines mark every 30 bpm from 60 to 210. Thin lines fill in every 10.
        canvas.drawLine(0, heartToY(50), width, heartToY(50), horiLinePaint);//50
        canvas.drawLine(0, heartToY(60), width, heartToY(60), accentLinePaint);//60
        canvas.drawLine(0, heartToY(70), width, heartToY(70), horiLinePaint);
        canvas.drawLine(0, heartToY(80), width, heartToY(80), horiLinePaint);//80
        canvas.drawLine(0, heartToY(90), width, heartToY(90), accentLinePaint);
        canvas.drawLine(0, heartToY(100), width, heartToY(100), horiLinePaint);//100
        canvas.drawLine(0, heartToY(110), width, heartToY(110), horiLinePaint);
        canvas.drawLine(0, heartToY(120), width, heartToY(120), accentLinePaint);
        horiLinePaint.setColor(getResources().getColor(R.color.white));
        canvas.drawLine(0, heartToY(130), width, heartToY(130), horiLinePaint);
        canvas.drawLine(0, heartToY(140), width, heartToY(140), horiLinePaint);
        horiLinePaint.setColor(getResources().getColor(R.color.monitor_hori_thin_line));
        canvas.drawLine(0, heartToY(150), width, heartToY(150), accentLinePaint);
        canvas.drawLine(0, heartToY(160), width, heartToY(160), horiLinePaint);
        canvas.drawLine(0, heartToY(170), width, heartToY(170), horiLinePaint);
        canvas.drawLine(0, heartToY(180), width, heartToY(180), accentLinePaint);
        canvas.drawLine(0, heartToY(190), width, heartToY(190), horiLinePaint);
        canvas.drawLine(0, heartToY(200), width, heartToY(200), horiLinePaint);
        canvas.drawLine(0, heartToY(210), width, heartToY(210), accentLinePaint);//210
        // Contraction grid: accent lines every 20 units and thin lines between them.
        canvas.drawLine(0, tocoToY(0), width, tocoToY(0), accentLinePaint);//0
        canvas.drawLine(0, tocoToY(10), width, tocoToY(10), horiLinePaint);
        canvas.drawLine(0, tocoToY(20), width, tocoToY(20), accentLinePaint);//20
        canvas.drawLine(0, tocoToY(30), width, tocoToY(30), horiLinePaint);
        canvas.drawLine(0, tocoToY(40), width, tocoToY(40), accentLinePaint);//40
        canvas.drawLine(0, tocoToY(50), width, tocoToY(50), horiLinePaint);
        canvas.drawLine(0, tocoToY(60), width, tocoToY(60), accentLinePaint);//60
        canvas.drawLine(0, tocoToY(70), width, tocoToY(70), horiLinePaint);
        canvas.drawLine(0, tocoToY(80), width, tocoToY(80), accentLinePaint);//80
        canvas.drawLine(0, tocoToY(90), width, tocoToY(90), horiLinePaint);
        canvas.drawLine(0, tocoToY(100), width, tocoToY(100), accentLinePaint);//100


        vertLinePaint.setColor(context.getResources().getColor(R.color.monitor_vertical_line));
        for (int i = startIndex; i < startIndex + 24; i++) {
            canvas.drawLine(
                    minuteWidth * i - scrollOffset, heartToY(210),
                    minuteWidth * i - scrollOffset, heartToY(50), vertLinePaint);
            canvas.drawLine(
                    minuteWidth * i - scrollOffset, tocoToY(100),
                    minuteWidth * i - scrollOffset, tocoToY(0), vertLinePaint);
        }
        // Each label sits in the middle of the first column, with its baseline 3 bpm (or 4
        // contraction units) below the line it names.
        canvas.drawText("60", minuteWidth / 2f, heartToY(57), labelPaint);
        canvas.drawText("90", minuteWidth / 2f, heartToY(87), labelPaint);
        canvas.drawText("120", minuteWidth / 2f, heartToY(117), labelPaint);
        canvas.drawText("150", minuteWidth / 2f, heartToY(147), labelPaint);
        canvas.drawText("180", minuteWidth / 2f, heartToY(177), labelPaint);
        canvas.drawText("210", minuteWidth / 2f, heartToY(207), labelPaint);
        canvas.drawText("0", minuteWidth / 2f, tocoToY(-4), labelPaint);
        canvas.drawText("20", minuteWidth / 2f, tocoToY(16), labelPaint);
        canvas.drawText("40", minuteWidth / 2f, tocoToY(36), labelPaint);
        canvas.drawText("60", minuteWidth / 2f, tocoToY(56), labelPaint);
        canvas.drawText("80", minuteWidth / 2f, tocoToY(76), labelPaint);
        canvas.drawText("100", minuteWidth / 2f, tocoToY(96), labelPaint);


        // Each sample is joined to the one before it. x is just index×sampleSpacing, so sample 0
        // is at the left edge and the scroll offsets don't move the curve. For example, with
        // spacing 2, sample 5 is at x 10.
        if (null != dataList && dataList.size() > 0) {
            int count = dataList.size();

            for (int i = 1; i < count; i++) {
                int heart1 = dataList.get(i - 1).heartRate;
                int heart2 = dataList.get(i).heartRate;
                int contraction1 = dataList.get(i - 1).tocoWave;
                int contraction2 = dataList.get(i).tocoWave;
                int status = dataList.get(i).status1;
                //x起点 终点 y起点 终点  宫缩 状态  胎心 状态
                float x1 = sampleSpacing * (i - 1);
                float x2 = sampleSpacing * i;
                float heartY1 = heartToY(heart1);
                float heartY2 = heartToY(heart2);
                float contractionY1 = tocoToY(contraction1);
                float contractionY2 = tocoToY(contraction2);
                // A jump of more than 30 bpm is not drawn as a line, and only the new point is
                // plotted. For example, 140→175 gives a difference of 35, so only a point is
                // drawn. Nothing is drawn unless both values lie in 50–210.
                BigDecimal b1 = new BigDecimal(heart1);
                BigDecimal b2 = new BigDecimal(heart2);
                int compare = b1.subtract(b2).abs().intValue();
                boolean isContinuous = (compare <= 30);

                //画线
                curvePaint.setColor(getResources().getColor(R.color.black));
                if (heart1 >= 50 && heart1 <= 210 && heart2 >= 50 && heart2 <= 210) {
                    if (isContinuous) {
                        canvas.drawLine(x1, heartY1, x2, heartY2, curvePaint);
                    } else {
                        canvas.drawPoint(x2, heartY2, curvePaint);
                    }
                }


                // The contraction segment is drawn for every pair, with no range check.
                if (isShowContraction) {
                    //0---100
                    curvePaint.setColor(getResources().getColor(R.color.monitor_contraction_line_color));
                    canvas.drawLine(x1, contractionY1, x2, contractionY2, curvePaint);
                }


                // Bit 0x08 of status1 puts the bitmap at the top of the heart area, and bit 0x10
                // puts one at the top of the contraction area. Each bitmap's left edge is half a
                // spacing before the sample.
                boolean manualMark = (((dataList.get(i).status1) & 0x08) != 0);
                if (manualMark) {//胎动标记
                    canvas.drawBitmap(manualBeatBitmap, x2 - sampleSpacing / 2, heartToY(210), null);
                }
                boolean contMark = (((status) & 0x10) != 0);
                if (contMark) {//宫缩标记
                    canvas.drawBitmap(contractionBitmap, x2 - sampleSpacing / 2, tocoToY(100), null);
                }
            }
        }
    }


    /**
     * The work runs only when the bounds change. windowSize is whole columns×40 plus the floor of
     * the leftover fraction×40. For example, width 1080 and minuteWidth 168 give 6×40=240, plus
     * floor(72/168×40)=17, so windowSize is 257 and spacing is about 4.20. width is then replaced
     * by nine columns (1512) for the horizontal lines and the band.
     */
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            this.height = b - t;
            this.width = r - l;
            windowSize = width / minuteWidth * 40;

            int offset = (int) Math.floor((width % minuteWidth) * 1f / minuteWidth * 40);
            sampleSpacing = width * 1f / (windowSize += offset);
            this.width = minuteWidth * 9;
            // The fractions are computed in int arithmetic before being stored as float. With
            // height 760, heartTop is 18 and the bottom is 488, so heartScale is 470/160 = 2.9375
            // pixels per bpm.
            heartTop = (height * 18 / 760);
            float heartBottom = (height * 488 / 760);
            heartScale = (heartBottom - heartTop) / 160;

            contractionTop = (height * 530 / 760);
            float contractionBottom = (height * 743 / 760);
            contractionScale = (contractionBottom - contractionTop) / 100;
        }
    }


    /**
     * Both spec sizes are taken whatever the mode, so wrap_content fills the available space.
     */
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int realWidth = MeasureSpec.getSize(widthMeasureSpec);
        int realHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(realWidth, realHeight);
    }

    /**
     * 210 maps to heartTop and 50 maps to the heart bottom. With the values above, 120 gives 18 +
     * 2.9375×90 ≈ 282.4. Values outside the range extrapolate past the area.
     */
    public final float heartToY(int heart) {
        return heartTop + heartScale * (210 - heart);
    }

    /**
     * 100 maps to contractionTop and 0 maps to the contraction bottom.
     */
    public final float tocoToY(int toco) {
        return contractionTop + contractionScale * (100 - toco);
    }

    /**
     * Only the reference is stored, and no redraw is requested here.
     */
    public void setDataList(LinkedList<Listener.TimeData> dataList) {
        this.dataList = dataList;
    }
}
