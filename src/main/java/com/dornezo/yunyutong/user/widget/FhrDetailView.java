/*
 * Draws a heart-rate grid for levels 50 to 210 above a contraction grid for 0 to 100, and plots
 * one sample per step along both across the whole recording. The drawing goes into an offscreen
 * bitmap, which is then copied to the screen. setDatas stores the samples and requests layout and
 * drawing. onMeasure widens the view to fit them, onLayout derives the shared scales from dp
 * sizes, and onDraw maps values through yForHeartRate and yForToco. One minute spans 240 samples
 * and four grid units, and setTime scrolls horizontally.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.dashboard.Listener;
import com.dornezo.yunyutong.user.utils.AppUtils;

import java.math.BigDecimal;

public class FhrDetailView extends View {

    /**
     * Plot width in pixels: the view width minus leftMargin and rightMargin, set in onLayout.
     */
    public   float graphWidth;
    /**
     * Set in onLayout to four unitWidths, which is 100dp.
     */
    public   float xStep; // 每分钟对应宽度
    public   float unitWidth;  // 坐标轴上每小格宽度，25dp
    public   float leftMargin;
    public   float rightMargin;
    public   float padding;
    public   float viewHeight;
    /**
     * plotHeight divided over the 160 levels from 50 to 210.
     */
    public   float yScale; // 心率每级对应高度
    public   float plotHeight;  // 图像部分高度，150dp
    public   float labelCenterX; // 坐标标签文字的中心X
    public   TextPaint labelPaint; // 坐标标签文字的画笔
    /**
     * Top of the contraction grid: plotHeight plus 30dp.
     */
    public   float yOffset;
    public   Paint lineGridPaint; // 心率方格横线的画笔
    public   Paint thinGridPaint; // 心率方格竖线的画笔
    public   Paint dashedPaint; // 心率、宫缩虚线方块的画笔
    public   Listener.TimeData data[];
    public   Paint waveformPaint;
    public   Paint pinkGridPaint; // 特殊坐标的画笔
    public   float tocoHeight; // 宫缩部分高度
    public   float tocoScale; // 宫缩每级对应高度
    public   Context context;
    /**
     * Until onLayout runs this is 2; afterwards it is unitWidth / 60 pixels per sample, so 240
     * samples cover one xStep.
     */
    public   float scrollScale = 2; // 自动走纸时的速度
    /**
     * Set by setDatas so the next onLayout recomputes the scales even when the bounds did not
     * change.
     */
    public   boolean dataChanged = false;

    public Bitmap manualBeatMark;
    public Bitmap contractionMark;
    public Paint backgroundPaint;
    /**
     * Replaced by a new bitmap on each onDraw; getBitmap returns the latest one.
     */
    public Bitmap offscreenBitmap; // 离屏


    /**
     * 数据为空时使用的默认数据
     */
    public Listener.TimeData[] placeholderData = null;

    public FhrDetailView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // Stored before initPaints, which uses this.context for every dp conversion and colour.
        this.context = context;

        initPlaceholderData();

        initPaints();

        this.context = context;

        initPlaceholderData();

        initPaints();
    }

    public final void initPlaceholderData() {
        // A single sample with every field zero. Its heart rate 0 lies outside 50..210, so no
        // trace is plotted, but one minute of grid is drawn.
        placeholderData = new Listener.TimeData[1];
        placeholderData[0] = new Listener.TimeData();
        placeholderData[0].heartRate = 0;
        placeholderData[0].tocoWave = 0;
        placeholderData[0].afmWave = 0;
        placeholderData[0].status1 = 0;
        placeholderData[0].status2 = 0;
        placeholderData[0].beatZd = 0;
    }

    public final void initPaints() {

        viewHeight = AppUtils.dpToPx(context, 290); // 控件总高度

        plotHeight = AppUtils.dpToPx(context, 150); // 图像部分高度

        tocoHeight = AppUtils.dpToPx(context, 100); // 宫缩部分高度

        labelPaint = new TextPaint();
        labelPaint.setColor(context.getResources().getColor(R.color.colorFirstTitle));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(AppUtils.dpToPx(context, 11));
        // Half the width of the widest label. Labels are drawn centred at this x, so they start at
        // the left edge, and leftMargin adds 5dp beyond the full label width.
        labelCenterX = labelPaint.measureText("100") / 2;
        leftMargin = (int) (labelCenterX * 2 + AppUtils.dpToPx(context, 5));
        rightMargin = AppUtils.dpToPx(context, 15);

        float lineSize = AppUtils.dpToPx(context, 1.2f);

        pinkGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pinkGridPaint.setColor(context.getResources().getColor(R.color.pink));
        pinkGridPaint.setStrokeWidth(AppUtils.dpToPx(context, 0.5f));

        lineGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineGridPaint.setColor(context.getResources().getColor(R.color.monitor_hori_line));
        lineGridPaint.setStrokeWidth(AppUtils.dpToPx(context, 0.5f));

        thinGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thinGridPaint.setColor(context.getResources().getColor(R.color.monitor_hori_thin_line));
        thinGridPaint.setStrokeWidth(AppUtils.dpToPx(context, 0.5f));

        dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeWidth(AppUtils.dpToPx(context, 0.5f));
        dashedPaint.setColor(context.getResources().getColor(R.color.pink));
        // Dashes and gaps are 5px each, starting 2px into the pattern.
        DashPathEffect dashEffect = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 2);
        dashedPaint.setPathEffect(dashEffect);

        waveformPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        waveformPaint.setColor(context.getResources().getColor(R.color.black));
        waveformPaint.setStrokeWidth(lineSize);

        manualBeatMark = BitmapFactory.decodeResource(getResources(), R.mipmap.monitor_mark_manual_beat);
        contractionMark = BitmapFactory.decodeResource(getResources(), R.mipmap.monitor_mark_cont);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(context.getResources().getColor(R.color.mistyrose));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dm = metrics.widthPixels;
    }

    @Override
    public final void onDraw(Canvas canvas) {

        // Number of tiles needed, rounded up: a width of 10000 with a 4096px limit gives 3.
        int bitmapWidth = (this.getWidth() + canvas.getMaximumBitmapWidth() - 1) / canvas.getMaximumBitmapWidth();

        // The whole chart is drawn into a full-size bitmap first; it is kept for getBitmap and
        // then copied to the real canvas at the end.
        offscreenBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bufferCanvas = new Canvas(offscreenBitmap);
        bufferCanvas.drawColor(this.getContext().getResources().getColor(R.color.white));

        // Shades the band between heart-rate levels 110 and 160.
        bufferCanvas.drawRect(leftMargin, yForHeartRate(160), leftMargin + graphWidth, yForHeartRate(110), backgroundPaint);

        // Before setDatas is called no minutes are drawn. 240 samples make one
        // minute, rounded up: 241 samples give 2.
        int minutes = data == null ? 0 : (data.length + 240 - 1) / 240;
        // 横坐标文字
        for (int i = 1; i <= minutes; i++) {
            String label = String.valueOf(i) + "'";
            // Minute labels sit at each minute line, midway between heart-rate level 46 and
            // contraction level 98.
            bufferCanvas.drawText(label, xStep * i + leftMargin, (yForToco(98) + yForHeartRate(46))/2, labelPaint);
        }

        // 心率和宫缩上的细竖线
        for (int i = 0; i < minutes*2; i++) {
            // Thin lines fall at odd units (1, 3, 5, ...), two per minute. With the pink minute
            // lines at units 0, 4, 8 and the dashed lines at 2, 6, every unit gets a line.
            bufferCanvas.drawLine(leftMargin + unitWidth + unitWidth * 2 * i, yForHeartRate(210),
                    leftMargin + unitWidth + unitWidth * 2 * i, yForHeartRate(50), thinGridPaint);
            bufferCanvas.drawLine(leftMargin + unitWidth + unitWidth * 2 * i, yForToco(100),
                    leftMargin + unitWidth + unitWidth * 2 * i, yForToco(0), thinGridPaint);
        }

        // 宫缩上的横线
        bufferCanvas.drawLine(leftMargin, yForToco(0), leftMargin + graphWidth, yForToco(0), pinkGridPaint);
        // Counting the line at 0, pink lines fall on every multiple of 20 and plain lines on the
        // odd tens.
        bufferCanvas.drawLine(leftMargin, yForToco(10), leftMargin + graphWidth, yForToco(10),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForToco(20), leftMargin + graphWidth, yForToco(20),  pinkGridPaint);
        bufferCanvas.drawLine(leftMargin, yForToco(30), leftMargin + graphWidth, yForToco(30),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForToco(40), leftMargin + graphWidth, yForToco(40),  pinkGridPaint);
        bufferCanvas.drawLine(leftMargin, yForToco(50), leftMargin + graphWidth, yForToco(50),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForToco(60), leftMargin + graphWidth, yForToco(60),  pinkGridPaint);
        bufferCanvas.drawLine(leftMargin, yForToco(70), leftMargin + graphWidth, yForToco(70),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForToco(80), leftMargin + graphWidth, yForToco(80),  pinkGridPaint);
        bufferCanvas.drawLine(leftMargin, yForToco(90), leftMargin + graphWidth, yForToco(90),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForToco(100), leftMargin + graphWidth, yForToco(100),  pinkGridPaint);

        // 心率上的横线
        bufferCanvas.drawLine(leftMargin, yForHeartRate(50), leftMargin + graphWidth, yForHeartRate(50),  pinkGridPaint);
        // Heart-rate lines every 10 levels, pink only at the bounds 50 and 210.
        bufferCanvas.drawLine(leftMargin, yForHeartRate(60), leftMargin + graphWidth, yForHeartRate(60),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(70), leftMargin + graphWidth, yForHeartRate(70),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(80), leftMargin + graphWidth, yForHeartRate(80),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(90), leftMargin + graphWidth, yForHeartRate(90),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(100), leftMargin + graphWidth, yForHeartRate(100),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(110), leftMargin + graphWidth, yForHeartRate(110),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(120), leftMargin + graphWidth, yForHeartRate(120),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(130), leftMargin + graphWidth, yForHeartRate(130),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(140), leftMargin + graphWidth, yForHeartRate(140),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(150), leftMargin + graphWidth, yForHeartRate(150),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(160), leftMargin + graphWidth, yForHeartRate(160),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(170), leftMargin + graphWidth, yForHeartRate(170),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(180), leftMargin + graphWidth, yForHeartRate(180),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(190), leftMargin + graphWidth, yForHeartRate(190),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(200), leftMargin + graphWidth, yForHeartRate(200),  lineGridPaint);
        bufferCanvas.drawLine(leftMargin, yForHeartRate(210), leftMargin + graphWidth, yForHeartRate(210),  pinkGridPaint);

        for (int i = 0; i <= minutes; i++) {
            // One more minute line than minutes, so the last minute is closed on the right.
            bufferCanvas.drawLine(leftMargin + xStep * i, yForHeartRate(210),
                    leftMargin + xStep * i, yForHeartRate(50), pinkGridPaint);
            bufferCanvas.drawLine(leftMargin + xStep * i, yForToco(100),
                    leftMargin + xStep * i, yForToco(0), pinkGridPaint);
        }

        for (int i = 0; i < minutes; i++) {

            // 心率从50到210之间，每分钟中间一条虚线
            Path pathHr = new Path();
            pathHr.moveTo(leftMargin + unitWidth * 2 + xStep * i, yForHeartRate(210));
            pathHr.lineTo(leftMargin + unitWidth * 2 + xStep * i, yForHeartRate(50));
            bufferCanvas.drawPath(pathHr, dashedPaint);

            // 宫缩从0到100之间，每分钟中间一条虚线
            Path pathToco = new Path();
            pathToco.moveTo(leftMargin + unitWidth * 2 + xStep * i, yForToco(100));
            pathToco.lineTo(leftMargin + unitWidth * 2 + xStep * i, yForToco(0));
            bufferCanvas.drawPath(pathToco, dashedPaint);
        }
        // 纵坐标文字
        bufferCanvas.drawText("60", labelCenterX, yForHeartRate(57), labelPaint);
        // As with "60" above, each heart-rate label is drawn at its value minus 3, so its baseline
        // falls 3 levels below its gridline.
        bufferCanvas.drawText("90", labelCenterX, yForHeartRate(87), labelPaint);
        bufferCanvas.drawText("120", labelCenterX, yForHeartRate(117), labelPaint);
        bufferCanvas.drawText("150", labelCenterX, yForHeartRate(147), labelPaint);
        bufferCanvas.drawText("180", labelCenterX, yForHeartRate(177), labelPaint);
        bufferCanvas.drawText("210", labelCenterX, yForHeartRate(207), labelPaint);

        // Contraction labels are drawn 4 levels below their value, "0" at level -4, under the
        // bottom line.
        bufferCanvas.drawText("0", labelCenterX, yForToco(-4), labelPaint);
        bufferCanvas.drawText("20", labelCenterX, yForToco(16), labelPaint);
        bufferCanvas.drawText("40", labelCenterX, yForToco(36), labelPaint);
        bufferCanvas.drawText("60", labelCenterX, yForToco(56), labelPaint);
        bufferCanvas.drawText("80", labelCenterX, yForToco(76), labelPaint);
        bufferCanvas.drawText("100", labelCenterX, yForToco(96), labelPaint);

        if (data != null){
            int len = data.length;
            // Starts at 1 because each step draws the segment from the previous sample; a single
            // sample, such as the placeholder, draws no trace.
            for (int pos = 1; pos < len; pos++) {

                int prevHeartRate = data[pos-1].heartRate;
                int heartRate = data[pos].heartRate;

                int prevTocoWave = data[pos-1].tocoWave;
                int tocoWave = data[pos].tocoWave;

                int isReset = data[pos].status1;

                // Sample index times scrollScale gives x: if unitWidth is 50px, scrollScale is
                // about 0.83px, and sample 240 lands 200px, one xStep, right of leftMargin.
                float xStart = pos-1;
                float xEnd = pos;

                float heartRateStartX = unitWidth * 0 + xStart * scrollScale + leftMargin;
                float heartRateStartY = yForHeartRate(prevHeartRate);

                float heartRateStopX = unitWidth * 0 + xEnd * scrollScale + leftMargin;
                float heartRateStopY = yForHeartRate(heartRate);

                float tocoStartX = heartRateStartX;
                float tocoStartY = yForToco(prevTocoWave);

                float tocoStopX = heartRateStopX;
                float tocoStopY = yForToco(tocoWave);

                BigDecimal bdSub = new BigDecimal(prevHeartRate - heartRate);
                bdSub = bdSub.abs();

                // Absolute difference between neighbouring rates; above 30 the trace breaks. For
                // example, 140 then 175 differ by 35, so only the new point is drawn.
                boolean existLine = (bdSub.intValue() <= 30); // 心率相差大于30则断开

                // Recoloured every step because the contraction trace below shares this paint.
                waveformPaint.setColor(getResources().getColor(R.color.black));

                // Both rates must lie within the grid's 50..210, so a 0 or out-of-range sample
                // leaves a gap on both sides.
                if (prevHeartRate >= 50 && prevHeartRate <= 210 && heartRate >= 50 && heartRate <= 210) {
                    if (existLine) {
                        bufferCanvas.drawLine(heartRateStartX, heartRateStartY,
                                heartRateStopX, heartRateStopY, waveformPaint);
                    }else {
                        bufferCanvas.drawPoint(heartRateStopX, heartRateStopY, waveformPaint);
                    }
                }

                waveformPaint.setColor(getResources().getColor(R.color.monitor_contraction_line_color));

                // A negative contraction value at either end skips the segment.
                if (tocoWave >= 0 && prevTocoWave >= 0) {
                    bufferCanvas.drawLine(tocoStartX, tocoStartY,
                            tocoStopX, tocoStopY, waveformPaint);
                }

                if(data[pos].beatZd ==1){
                    // Marks are drawn at the top of their grid, shifted half a sample step left.
                    bufferCanvas.drawBitmap(manualBeatMark, heartRateStopX - scrollScale / 2, yForHeartRate(210), null);
                }

                if(data[pos].tocoReset == 1){
                    bufferCanvas.drawBitmap(contractionMark, tocoStopX - scrollScale / 2, yForToco(100), null);
                }

            }
        }

        if (bitmapWidth > 1){
            for (int i = 0; i < bitmapWidth; i++) {
                int margin;
                // The last tile takes what remains: a width of 10000 with a 4096 limit gives tiles
                // of 4096, 4096 and 1808 pixels.
                if (i == bitmapWidth-1){
                    margin = this.getWidth() - canvas.getMaximumBitmapWidth() * i;
                }else {
                    margin = canvas.getMaximumBitmapWidth();
                }
                // Each slice is copied out of the offscreen bitmap and drawn at its own x offset,
                // so every drawn bitmap stays within the canvas limit.
                Bitmap drawBitmap = Bitmap.createBitmap(offscreenBitmap, canvas.getMaximumBitmapWidth() * i , 0,
                        margin, this.getHeight());
                canvas.drawBitmap(drawBitmap, canvas.getMaximumBitmapWidth() * i, 0, null); // 画到图像上
            }
        }else {
            canvas.drawBitmap(offscreenBitmap, 0, 0, null);
        }

    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Recomputed only when the bounds changed or after setDatas has set dataChanged.
        if (changed || dataChanged) {

            graphWidth = (right - left) - leftMargin - rightMargin;

            unitWidth = AppUtils.dpToPx(context, 25);
            xStep = unitWidth * 4;

            padding = AppUtils.dpToPx(context, 10);
            // With plotHeight at 150dp this is 150/160 dp per level, so level 130 maps to padding
            // plus 75dp.
            yScale = plotHeight / (210 - 50);
            yOffset = plotHeight + AppUtils.dpToPx(context, 30);
            // Contraction 100 maps to yOffset and 0 to yOffset plus tocoHeight, i.e. 180dp and
            // 280dp within the 290dp view.
            tocoScale = tocoHeight / 100;

            float pixelsPerSecond = AppUtils.dpToPx(context, 10);
            scrollScale = unitWidth / 60;
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (data != null) {
            // 60 samples per 25dp unit, rounded up: 241 samples need 5 units, 125dp plus the
            // margins. The parent's width is kept when it is larger.
            int pages = (data.length + 60 - 1) / 60;
            measuredWidth = (int) Math.max(leftMargin + rightMargin + AppUtils.dpToPx(context, 25) * pages, measuredWidth);
        }

        // Height always comes from viewHeight, whatever the parent's spec offers.
        setMeasuredDimension(measuredWidth, (int) viewHeight);
    }

    public final float yForToco(int toco) {
        return yOffset + tocoScale * (100 - toco);
    }

    /**
     * Level 210 maps to padding, the top of the heart-rate grid, and 50 to padding plus
     * plotHeight; values outside are not clamped.
     */
    public final float yForHeartRate(int heartRate) {
        return padding + yScale * (210 - heartRate);
    }

    public void setDatas(Listener.TimeData[] datas) {

        dataChanged = true;

        // A null array becomes the one-sample placeholder, so the view still measures and draws
        // one minute of grid.
        if (datas == null) {
            this.data = this.placeholderData;
        } else {
            this.data = datas;
        }

        this.invalidate();
        // Layout is requested as well because the data length sets the measured width in
        // onMeasure.
        super.requestLayout();
    }

    public void setTime(int secOffset) {
        // Converts the offset to a horizontal scroll position and keeps y at 0. With scrollScale
        // 0.8, an offset of 5000 scrolls 16 pixels.
        scrollTo((int) (secOffset * scrollScale / 250), 0);
    }

    /**
     * 返回当前ChartView的画布数据
     * @return BitMap
     */
    public Bitmap getBitmap() {
        // Null until the first onDraw. Each draw assigns a new bitmap, so one already returned is
        // not changed by later draws.
        return offscreenBitmap;
    }

}
