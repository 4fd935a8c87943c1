/*
 * Draws a scrollable, zoomable fetal-monitor trace: heart rate in an upper chart (50–210) and
 * contraction values in a lower chart (0–100), over a minute grid with axis labels. onLayout sets
 * the chart geometry and default scale from the view height and unitSize. onDraw plots each
 * TimeData sample zoom pixels apart, starting 3·unitSize from the left. dispatchTouchEvent handles
 * pinch (halve or double the scale) and one-finger drag. Dragging scrolls the canvas, seeks the
 * attached MediaPlayer and notifies the ScrollListener; setTime moves the view the other way, from
 * a media position to a scroll offset.
 */
package com.dornezo.yunyutong.user.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.dashboard.Listener.TimeData;
import com.dornezo.yunyutong.user.utils.AppUtils;

import java.math.BigDecimal;

/**
 * 监护图：胎心、宫缩
 */

public class PlaydemoView extends View {

    /**
     * Distance between the two pointers at the last applied zoom step; a new step fires only after
     * the span moves more than 33 px from this.
     */
    public float lastSpan = 1.0f;
    /**
     * X of the last touch that caused a scroll, so each drag step scrolls by the movement since
     * then.
     */
    public int lastTouchX;
    /**
     * 0 idle, 1 pinching, 2 a zoom step was just applied, 3 dragging.
     */
    public int touchMode = 0;
    /**
     * Scroll offset that puts the last sample under the play marker: zoom × (datas.length − 1).
     */
    public int maxScrollX;
    /**
     * Set only when the last zoom step had to be clamped; picks the toast text.
     */
    public boolean reachedMax;
    public boolean reachedMin;

    /***背景网格宽度(像素)**/
    public int gridWidth;
    /***A图上边距及每单位高度(像素)**/
    public float yOffsetA, yScaleA;
    /***E图上边距及每单位高度(像素)**/
    public float yOffsetE, yScaleE;
    /***1分钟的长度(像素)**/
    public float pixelsPerMinute;
    /***单位尺寸(像素)**/
    public int unitSize;

    /**
     * pinkPaint and thinLinePaint alternate across the grid lines; blackPaint is shared by both
     * traces and recoloured per segment in onDraw.
     */
    public Paint pinkPaint, thinLinePaint, verticalLinePaint, blackPaint, backgroundPaint;
    public TextPaint textPaint;

    /***数据起始位置的横向偏移(以unitSize为单位)**/
    public float startOffsetFactor = 3f;
    /***每个数据点的横向像素**/
    public float zoom = 2f;
    /***用于计算最小缩放比例**/
    public int zoomLimit = 360;

    public Context context;

    /**
     * Samples drawn left to right, zoom pixels apart; setPosition and setTime treat each index as
     * 250 ms.
     */
    public TimeData[] datas;
    /**
     * Forces onLayout to recompute geometry after setDatas even when the view size did not change.
     */
    public boolean dataChanged = false;
    /**
     * One all-zero sample used in place of null data, giving maxScrollX 0.
     */
    public TimeData[] defaultDatas = null;
    /***胎动手记号**/
    public Bitmap manualBeatBitmap;
    /***宫缩归0记号**/
    public Bitmap contractionBitmap;
    /**
     * Marker drawn at a fixed screen position; the sample under it is scrollX / zoom.
     */
    public Bitmap playIndexBitmap;
    public MediaPlayer mediaPlayer;

    public ScrollListener scrollListener;

    /**
     * Paints and bitmaps are built here; the scale fields stay unset until the first onLayout.
     */
    public PlaydemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initDefaultDatas();
        initPaints();
    }

    public final void initDefaultDatas() {
        defaultDatas = new TimeData[1];
        defaultDatas[0] = new TimeData();
        defaultDatas[0].heartRate = 0;
        defaultDatas[0].tocoWave = 0;
        defaultDatas[0].afmWave = 0;
        defaultDatas[0].status1 = 0;
        defaultDatas[0].status2 = 0;
        defaultDatas[0].beatZd = 0;
    }

    /**
     * unitSize (56 dp) is the base length: gridWidth is 9 units, the data start offset and the
     * axis-label column derive from it.
     */
    public final void initPaints() {

        unitSize = AppUtils.dpToPx(context, 56);
        float lineWidth = AppUtils.dpToPx(context, 1.2f);

        pinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pinkPaint.setColor(context.getResources().getColor(R.color.pink));
        pinkPaint.setStrokeWidth(AppUtils.dpToPx(context, 0.5f));

        thinLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thinLinePaint.setColor(context.getResources().getColor(R.color.monitor_hori_thin_line));
        thinLinePaint.setStrokeWidth(AppUtils.dpToPx(context, 0.5f));

        verticalLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        verticalLinePaint.setColor(context.getResources().getColor(R.color.monitor_vertical_line));
        verticalLinePaint.setStrokeWidth(AppUtils.dpToPx(context, 0.5f));

        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setColor(context.getResources().getColor(R.color.black));
        blackPaint.setStrokeWidth(lineWidth);

        manualBeatBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.monitor_mark_manual_beat);
        contractionBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.monitor_mark_cont);
        playIndexBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_play_index);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(context.getResources().getColor(R.color.mistyrose));
        int width = getResources().getDisplayMetrics().widthPixels;
        textPaint = new TextPaint();
        textPaint.setColor(context.getResources().getColor(R.color.colorFirstTitle));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(AppUtils.dpToPx(context, 13));
    }

    /**
     * Euclidean distance between pointers 0 and 1; the event must carry at least two pointers.
     */
    public final float getSpan(MotionEvent event) {
        return (float) Math.sqrt((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1))
                + (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1)));
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // ANDing with the masked action leaves just the masked action, dropping pointer-index bits
        // so ACTION_POINTER_DOWN/UP match for any pointer.
        switch (event.getAction() & event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 0;
                lastTouchX = (int) event.getX();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = getSpan(event);
                // Pinch mode starts only if the two fingers are more than 10 px apart.
                if (lastSpan > 10.0f) {
                    touchMode = 1;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (touchMode == 1) {
                    touchMode = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    reachedMin = false;
                    reachedMax = false;
                    float span = getSpan(event);
                    float moveSpan = span - lastSpan;
                    // lastSpan moves only when a step fires, so a slow pinch accumulates until it
                    // passes 33 px.
                    if (Math.abs(moveSpan) > 33) {
                        lastSpan = span;
                        float oldZoom = zoom;

                        if (moveSpan < 0) {
                            // zoom and pixelsPerMinute are halved together, so samples and grid
                            // keep the same 240-samples-per-minute relation.
                            zoom = zoom / 2;
                            // zoom stays equal to pixelsPerMinute/240, so its limits follow the
                            // pixelsPerMinute limits of gridWidth/12 to gridWidth/3.
                            float minzoom = gridWidth / 12.0f / 240;
                            if (zoom < minzoom) {
                                zoom = minzoom;
                            }
                            // Example with unitSize 168 px: gridWidth 1512, the minimum is 126 px
                            // per minute, reached after two halvings from the default 504.
                            pixelsPerMinute = pixelsPerMinute / 2;
                            float minPixelsPerMinute = gridWidth / 12.0f;
                            if (pixelsPerMinute < minPixelsPerMinute) {
                                pixelsPerMinute = minPixelsPerMinute;
                                reachedMin = true;
                            }
                        } else {
                            zoom = zoom * 2;
                            float maxzoom = gridWidth / 3.0f / 240;
                            if (zoom > maxzoom) {
                                zoom = maxzoom;
                            }

                            pixelsPerMinute = pixelsPerMinute * 2;
                            float maxPxPerMinute = gridWidth / 3.0f;
                            if (pixelsPerMinute > maxPxPerMinute) {
                                pixelsPerMinute = maxPxPerMinute;
                                reachedMax = true;
                            }
                        }
                        // Scale shown relative to the minimum: 504 × 12 / 1512 gives "X4", 252
                        // gives "X2", 126 gives "X1".
                        String msg = "X" + (int) (pixelsPerMinute * 12 / gridWidth);
                        if (reachedMax) {
                            msg = "已是最大比例";
                        } else if (reachedMin) {
                            msg = "已是最小比例";
                        }
                        // 显示当前缩放比例
                        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        if (datas != null) {
                            maxScrollX = (int) (zoom * (datas.length - 1));
                        }
                        // Scaling scrollX by zoom / oldZoom keeps the same sample index under the
                        // play marker; e.g. 420 at zoom 2.1 becomes 210 at zoom 1.05.
                        scrollTo((int) (getScrollX() * zoom / oldZoom), 0);

                        // Leaving mode 1 means a pinch applies one step; further moves fall to the
                        // drag test until a new second finger goes down.
                        touchMode = 2;
                        invalidate();
                    }

                } else {
                    // Movement is measured from lastTouchX, which only updates while dragging, so
                    // small moves build up until they pass 10 px.
                    touchMode = Math.abs(event.getX() - lastTouchX) > 10 ? 3 : 0;
                }
                // 继续处理拖动
            case MotionEvent.ACTION_UP:
                // Reached from ACTION_MOVE by fall-through as well as on ACTION_UP, so the last
                // finger position is applied before release.
                if (touchMode == 3) {
                    int scrollX = this.getScrollX();
                    int currentTouchX = (int) event.getX();
                    // Finger moving left gives a positive distance and scrolls toward later
                    // samples; e.g. scrollX 100, lastTouchX 500, current 460 gives target 140.
                    int distance = lastTouchX - currentTouchX;
                    lastTouchX = currentTouchX;
                    int to = scrollX + distance;
                    // Keeps the play marker between the first sample (offset 0) and the last
                    // (maxScrollX).
                    if (to < 0) {
                        to = 0;
                    } else if (to > maxScrollX) {
                        to = maxScrollX;
                    }
                    // The clamped target, including 0, is applied.
                    if (to >= 0) {
                        setPosition(to);
                    }
                }
                break;
        }
        // Every event is consumed here, so onTouchEvent and any listeners on this view are not
        // reached.
        return true;
    }

    /**
     * Draws the background band and grid for a window of minutes around the scroll position, then
     * fixed axis labels, the two traces with markers, and the play marker.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        // Highlighted band between heart rates 110 and 160, 50 grid widths long.
        canvas.drawRect(0, heartRateToY(160), gridWidth * 50, heartRateToY(110), backgroundPaint);
        int scrollX = this.getScrollX();
        // Window of minutes around the scroll position; with gridWidth 1512 and 504 px per minute,
        // halfBlocks is 3, so minutes current−3 to current+2 are drawn.
        int currentMinute = (int) (scrollX / pixelsPerMinute);
        int halfBlocks = (int) ((gridWidth * 2) / pixelsPerMinute) / 2;
        // Label spacing in minutes: 1 at 504 px per minute, 2 at 252, 4 at 126.
        int textIntervalMinute = (int) ((gridWidth / 3) / pixelsPerMinute);
        int startMinute = (currentMinute - halfBlocks) < 0 ? 0 : currentMinute - halfBlocks;
        for (int minute = startMinute; minute < (currentMinute + halfBlocks); minute++) {
            if (minute % textIntervalMinute == 0) {
                // Labels are shifted by gridWidth / 3, the same 3·unitSize offset as the first
                // sample, so minute m lines up with sample 240·m.
                canvas.drawText(String.valueOf(minute) + "min", pixelsPerMinute * minute + gridWidth / 3, (tocoToY(98) + heartRateToY(46)) / 2, textPaint);
            }
            //E图最下端的线
            canvas.drawLine(0, tocoToY(0), pixelsPerMinute * minute + pixelsPerMinute * 2, tocoToY(0), pinkPaint);
            //绘制图E水平方向灰色细线10
            canvas.drawLine(0, tocoToY(10), pixelsPerMinute * 2 + pixelsPerMinute * minute, tocoToY(10), thinLinePaint);
            //绘制图E水平方向粉色细线20
            canvas.drawLine(0, tocoToY(20), pixelsPerMinute * 2 + pixelsPerMinute * minute, tocoToY(20), pinkPaint);
            //绘制图E水平方向灰色细线30
            canvas.drawLine(0, tocoToY(30), pixelsPerMinute * minute + pixelsPerMinute * 2, tocoToY(30), thinLinePaint);
            //绘制图E水平方向粉色细线40
            canvas.drawLine(0, tocoToY(40), pixelsPerMinute * 2 + pixelsPerMinute * minute, tocoToY(40), pinkPaint);
            //绘制图E水平方向灰色细线50
            canvas.drawLine(0, tocoToY(50), pixelsPerMinute * minute + pixelsPerMinute * 2, tocoToY(50), thinLinePaint);
            //绘制图E水平方向粉色细线60
            canvas.drawLine(0, tocoToY(60), pixelsPerMinute * minute + pixelsPerMinute * 2, tocoToY(60), pinkPaint);
            //绘制图E水平方向灰色细线70
            canvas.drawLine(0, tocoToY(70), pixelsPerMinute * minute + pixelsPerMinute * 2, tocoToY(70), thinLinePaint);
            //绘制图E水平方向粉色细线80
            canvas.drawLine(0, tocoToY(80), pixelsPerMinute * minute + pixelsPerMinute * 2, tocoToY(80), pinkPaint);
            //绘制图E水平方向灰色细线90
            canvas.drawLine(0, tocoToY(90), pixelsPerMinute * minute + pixelsPerMinute * 2, tocoToY(90), thinLinePaint);
            //绘制图E水平方向粉色细线100
            canvas.drawLine(0, tocoToY(100), pixelsPerMinute * minute + pixelsPerMinute * 2, tocoToY(100), pinkPaint);

            //绘制图A水平方向细线50
            canvas.drawLine(0, heartRateToY(50), pixelsPerMinute * minute + pixelsPerMinute * 2, heartRateToY(50), thinLinePaint);
            //绘制图A水平方向粉色线60
            canvas.drawLine(0, heartRateToY(60), pixelsPerMinute * minute + pixelsPerMinute * 2, heartRateToY(60), pinkPaint);
            //绘制图A水平方向细线70
            canvas.drawLine(0, heartRateToY(70), pixelsPerMinute * minute + pixelsPerMinute * 2, heartRateToY(70), thinLinePaint);
            //绘制图A水平方向细线80
            canvas.drawLine(0, heartRateToY(80), pixelsPerMinute * 2 + pixelsPerMinute * minute, heartRateToY(80), thinLinePaint);
            //绘制图A水平方向粉色线90
            canvas.drawLine(0, heartRateToY(90), pixelsPerMinute * 2 + pixelsPerMinute * minute, heartRateToY(90), pinkPaint);
            //绘制图A水平方向细线100
            canvas.drawLine(0, heartRateToY(100), pixelsPerMinute * minute + pixelsPerMinute * 2, heartRateToY(100), thinLinePaint);
            //绘制图A水平方向细线110
            canvas.drawLine(0, heartRateToY(110), pixelsPerMinute * minute + pixelsPerMinute * 2, heartRateToY(110), thinLinePaint);
            //绘制图A水平方向粉色线120
            canvas.drawLine(0, heartRateToY(120), pixelsPerMinute * 2 + pixelsPerMinute * minute, heartRateToY(120), pinkPaint);

            // thinLinePaint is shared; it turns white only for the 130 and 140 lines and must be
            // restored before the next thin line or iteration.
            thinLinePaint.setColor(getResources().getColor(R.color.white));
            //绘制图A水平方向白色细线130
            canvas.drawLine(0, heartRateToY(130), pixelsPerMinute * 2 + pixelsPerMinute * minute, heartRateToY(130), thinLinePaint);
            //绘制图A水平方向白色细线140
            canvas.drawLine(0, heartRateToY(140), pixelsPerMinute * 2 + pixelsPerMinute * minute, heartRateToY(140), thinLinePaint);
            thinLinePaint.setColor(getResources().getColor(R.color.monitor_hori_thin_line));

            //绘制图A水平方向粉色线150
            canvas.drawLine(0, heartRateToY(150), pixelsPerMinute * 2 + pixelsPerMinute * minute, heartRateToY(150), pinkPaint);
            //绘制图A水平方向细线160
            canvas.drawLine(0, heartRateToY(160), pixelsPerMinute * minute + pixelsPerMinute * 2, heartRateToY(160), thinLinePaint);
            //绘制图A水平方向细线170
            canvas.drawLine(0, heartRateToY(170), pixelsPerMinute * 2 + pixelsPerMinute * minute, heartRateToY(170), thinLinePaint);
            //绘制图A水平方向粉色线180
            canvas.drawLine(0, heartRateToY(180), pixelsPerMinute * 2 + pixelsPerMinute * minute, heartRateToY(180), pinkPaint);
            //绘制图A水平方向细线190
            canvas.drawLine(0, heartRateToY(190), pixelsPerMinute * 2 + pixelsPerMinute * minute, heartRateToY(190), thinLinePaint);
            //绘制图A水平方向细线200
            canvas.drawLine(0, heartRateToY(200), pixelsPerMinute * 2 + pixelsPerMinute * minute, heartRateToY(200), thinLinePaint);
            //绘制图A水平方向粉色线210
            canvas.drawLine(0, heartRateToY(210), pixelsPerMinute * 2 + pixelsPerMinute * minute, heartRateToY(210), pinkPaint);

            //绘制图A竖向的线（每分钟末）
            canvas.drawLine(pixelsPerMinute + pixelsPerMinute * minute, heartRateToY(210), pixelsPerMinute + pixelsPerMinute * minute, heartRateToY(50), verticalLinePaint);
            //绘制图A竖向的线（1/3分钟处）
            canvas.drawLine(pixelsPerMinute / 3 * 1 + pixelsPerMinute * minute, heartRateToY(210), pixelsPerMinute / 3 * 1 + pixelsPerMinute * minute, heartRateToY(50), verticalLinePaint);
            //绘制图A竖向的线（2/3分钟处）
            canvas.drawLine(pixelsPerMinute / 3 * 2 + pixelsPerMinute * minute, heartRateToY(210), pixelsPerMinute / 3 * 2 + pixelsPerMinute * minute, heartRateToY(50), verticalLinePaint);
            //绘制图E竖向的线（每分钟末）
            canvas.drawLine(pixelsPerMinute + pixelsPerMinute * minute, tocoToY(100), pixelsPerMinute + pixelsPerMinute * minute, tocoToY(0), verticalLinePaint);

            //绘制图E竖向的线（1/3分钟处）
            canvas.drawLine(pixelsPerMinute / 3 * 1 + pixelsPerMinute * minute, tocoToY(100), pixelsPerMinute / 3 * 1 + pixelsPerMinute * minute, tocoToY(0), verticalLinePaint);

            //绘制图E竖向的线（2/3分钟处）
            canvas.drawLine(pixelsPerMinute / 3 * 2 + pixelsPerMinute * minute, tocoToY(100), pixelsPerMinute / 3 * 2 + pixelsPerMinute * minute, tocoToY(0), verticalLinePaint);
        }

        // Adding scrollX keeps the labels at a fixed screen column while the canvas scrolls; each
        // baseline sits 3 units below its gridline.
        canvas.drawText("60", unitSize / 2 + scrollX, heartRateToY(57), textPaint);
        canvas.drawText("90", unitSize / 2 + scrollX, heartRateToY(87), textPaint);
        canvas.drawText("120", unitSize / 2 + scrollX, heartRateToY(117), textPaint);
        canvas.drawText("150", unitSize / 2 + scrollX, heartRateToY(147), textPaint);
        canvas.drawText("180", unitSize / 2 + scrollX, heartRateToY(177), textPaint);
        canvas.drawText("210", unitSize / 2 + scrollX, heartRateToY(207), textPaint);

        // Contraction labels sit 4 units below their gridlines, so "0" appears under the bottom
        // line.
        canvas.drawText("0", unitSize / 2 + scrollX, tocoToY(-4), textPaint);
        canvas.drawText("20", unitSize / 2 + scrollX, tocoToY(16), textPaint);
        canvas.drawText("40", unitSize / 2 + scrollX, tocoToY(36), textPaint);
        canvas.drawText("60", unitSize / 2 + scrollX, tocoToY(56), textPaint);
        canvas.drawText("80", unitSize / 2 + scrollX, tocoToY(76), textPaint);
        canvas.drawText("100", unitSize / 2 + scrollX, tocoToY(96), textPaint);

        if (datas != null) {
            int drawCount = datas.length;
            boolean isKeepLine;
            // Each step joins sample i−1 to sample i, so data with fewer than two samples draws no
            // trace.
            for (int i = 1; i < drawCount; i++) {
                int heartRateOld = datas[i - 1].heartRate;
                int heartRateNew = datas[i].heartRate;

                int tocoOld = datas[i - 1].tocoWave;
                int tocoNew = datas[i].tocoWave;

                int headIndicator = datas[i].status1;

                // Example with unitSize 168 and zoom 2.1: sample 100 is drawn at 504 + 210 = 714
                // px.
                float oldX = unitSize * startOffsetFactor + (i - 1) * zoom;
                float newX = unitSize * startOffsetFactor + i * zoom;

                float oldY = heartRateToY(heartRateOld);
                float newY = heartRateToY(heartRateNew);

                float oldEY = tocoToY(tocoOld);
                float newEY = tocoToY(tocoNew);

                // A jump of more than 30 between neighbours draws only a point at the new value;
                // e.g. 140 to 175 differs by 35.
                BigDecimal c = new BigDecimal(heartRateOld - heartRateNew);
                if (c.abs().intValue() <= 30) {
                    isKeepLine = true;
                } else {
                    isKeepLine = false;
                }

                // Colour is reset each step because the contraction trace below leaves blackPaint
                // in its own colour.
                blackPaint.setColor(getResources().getColor(R.color.black));
                if (heartRateOld >= 50 && heartRateOld <= 210 && heartRateNew >= 50 && heartRateNew <= 210) {
                    if (isKeepLine) {
                        canvas.drawLine(oldX, oldY, newX, newY, blackPaint);
                    } else {
                        canvas.drawPoint(newX, newY, blackPaint);
                    }
                }
                blackPaint.setColor(getResources().getColor(R.color.monitor_contraction_line_color));
                // Negative contraction values break the trace.
                if(tocoNew>=0 && tocoOld>=0){
                    canvas.drawLine(oldX, oldEY, newX, newEY, blackPaint);
                }

                // Markers are drawn with their left edge half a step before the sample, at the top
                // line of their chart.
                if (datas[i].beatZd == 1) {
                    canvas.drawBitmap(manualBeatBitmap, newX - zoom / 2, heartRateToY(210), null);
                }
                if (datas[i].tocoReset == 1) {
                    canvas.drawBitmap(contractionBitmap, newX - zoom / 2, tocoToY(100), null);
                }

            }
        }

        //播放索引指示
        canvas.drawBitmap(playIndexBitmap, unitSize * 3 + scrollX - playIndexBitmap.getWidth() / 2, heartRateToY(210) - playIndexBitmap.getHeight() / 2, null);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Geometry is recomputed on a size change or after setDatas; both cases reset the scale to
        // its default.
        if (changed || dataChanged) {
            // Heights are computed with int arithmetic before the float conversion.
            int AH = bottom - top;
            dataChanged = false;

            gridWidth = 9 * unitSize;

            //A图上边距及每单位高度
            yOffsetA = AH * 18 / 760;
            // Chart A runs from 18/760 to 488/760 of the height over 160 units; with AH 760,
            // yScaleA is (488 − 18) / 160 = 2.9375, and heart rate 50 maps to 488.
            yScaleA = ((float) (AH * 488 / 760) - yOffsetA) / 160;
            //E图上边距及每单位高度
            yOffsetE = AH * 530 / 760;
            // Chart E runs from 530/760 to 743/760 over 100 units; with AH 760, value 0 maps to
            // 743.
            yScaleE = ((float) (AH * 743 / 760) - yOffsetE) / 100;

            // The default equals gridWidth / 3 (9·unitSize / 3), the zoom-in limit, so the view
            // starts at maximum scale.
            pixelsPerMinute = unitSize * 3;
            zoomLimit = 360;
            // Gives 240 data points (250 ms each) per minute at the default scale.
            zoom = pixelsPerMinute / 240;

            // scrollX itself is not rescaled here, so the sample under the marker can change when
            // a layout resets zoom.
            if (datas != null) {
                maxScrollX = (int) (zoom * (datas.length - 1));
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes both spec sizes as given, whatever the measure mode.
        int length = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(length, height);
    }

    //数据接收
    public void setDatas(TimeData[] datas) {
        // The flag and requestLayout ensure onLayout recomputes maxScrollX for the new sample
        // count.
        dataChanged = true;
        if (datas == null) {
            this.datas = defaultDatas;
        } else {
            this.datas = datas;
        }
        invalidate();
        super.requestLayout();
    }

    /**
     * Converts a scroll offset to a sample index and then to 250 ms per sample, seeks the player
     * and tells the listener, in that order.
     */
    private void setPosition(int timeMs) {
        this.scrollTo(timeMs, 0);
        // Example: offset 210 at zoom 2.1 is sample 100, giving 25000 ms.
        int mpos = (int) (timeMs * 250 / zoom);
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(mpos);
        }
        if (scrollListener != null) {
            scrollListener.notifyScrolled(mpos);
        }
    }

    /**
     * Inverse of setPosition: ms / 250 gives the sample, times zoom gives the offset; e.g. 25000
     * ms at zoom 2.1 gives 210. It neither clamps nor seeks nor notifies.
     */
    public void setTime(int timeMs) {
        this.scrollTo((int) (timeMs * zoom / 250), 0);
    }

    /**
     * 210 maps to the top of chart A, and y grows as the rate drops.
     */
    public final float heartRateToY(int heartRate) {
        return yOffsetA + (210 - heartRate) * yScaleA;
    }

    /**
     * 100 maps to the top of chart E, and y grows as the value drops.
     */
    public final float tocoToY(int valueE) {
        return yOffsetE + (100 - valueE) * yScaleE;
    }

    public void setMediaPlay(MediaPlayer mplay) {
        mediaPlayer = mplay;
    }

    public void setNotifycrolledListener(ScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * Receives the media position computed in setPosition after each drag scroll.
     */
    public interface ScrollListener {
        void notifyScrolled(int sec);
    }
}
