// Stand-in for MPAndroidChart's LineChart (no registry here serves it), written from the app's calls:
// draws the axes with evenly spread labels over the range each axis sets (or the data's), the line
// through the entries, the description, then the renderer's extras. No animation, touch or legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {
    /**
     * Each set's line colour comes from its index in this fixed palette, not from the data set,
     * whereas MPAndroidChart draws each set in its own colour.
     */
    private static final int[] COLORS = {Color.rgb(0x00, 0x61, 0xb0), Color.rgb(0xd3, 0x2f, 0x2f), Color.rgb(0x2e, 0x7d, 0x32)};

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ChartAnimator animator = new ChartAnimator();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private LineData data;
    private Description description = new Description();
    private LineChartRenderer renderer;
    private final float[] extraOffsets = new float[4];
    private float visibleXRangeMaximum = Float.MAX_VALUE;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        renderer = new LineChartRenderer(this, animator, viewPortHandler);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Extra space around the drawing area, in dp: left, top, right, bottom. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    public void setRenderer(LineChartRenderer renderer) {
        this.renderer = renderer;
    }

    public ChartAnimator getAnimator() {
        return animator;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    /** Nothing here zooms, so only the widest visible range matters. */
    public void setVisibleXRangeMinimum(float range) {
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float label = 12 * density;
        paint.setTextSize(label);
        float left = (extraOffsets[0] * density) + (axisLeft.isEnabled() ? 4 * label : 0);
        float right = getWidth() - extraOffsets[2] * density - (axisRight.isEnabled() ? 4 * label : label);
        float top = extraOffsets[1] * density + label;
        float bottom = getHeight() - extraOffsets[3] * density - 2 * label;
        viewPortHandler.setContent(left, top, right, bottom);
        RectF box = viewPortHandler.getContentRect();
        if (box.width() <= 0 || box.height() <= 0) {
            return;
        }
        float[] range = dataRange();
        float xMin = xAxis.getAxisMinimum(range[0]);
        float xMax = Math.min(xAxis.getAxisMaximum(range[1]), xMin + visibleXRangeMaximum);
        // Every set is plotted against the left axis's range, and the right axis gets only a line,
        // with no labels or range of its own, whereas MPAndroidChart scales sets bound to the
        // right axis by that axis.
        float yMin = axisLeft.getAxisMinimum(range[2]);
        float yMax = axisLeft.getAxisMaximum(range[3]);
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(box.left, box.bottom, box.right, box.bottom, paint);
        canvas.drawLine(box.left, box.top, box.left, box.bottom, paint);
        drawLabels(canvas, xAxis, xMin, xMax, true, box);
        drawLabels(canvas, axisLeft, yMin, yMax, false, box);
        if (axisRight.isEnabled()) {
            canvas.drawLine(box.right, box.top, box.right, box.bottom, paint);
        }

        canvas.save();
        canvas.clipRect(box);
        for (int set = 0; data != null && set < data.getDataSetCount(); set++) {
            LineDataSet dataSet = data.getDataSetByIndex(set);
            paint.setColor(COLORS[set % COLORS.length]);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dataSet.getLineWidth() * density);
            Path path = new Path();
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                Entry e = dataSet.getEntryForIndex(i);
                float px = box.left + (e.getX() - xMin) / (xMax - xMin) * box.width();
                float py = box.bottom - (e.getY() - yMin) / (yMax - yMin) * box.height();
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
                if (dataSet.isDrawCirclesEnabled()) {
                    // Circles are outlines in the line's colour, where MPAndroidChart fills them
                    // with the set's circle colour around a hole.
                    canvas.drawCircle(px, py, dataSet.getCircleRadius() * density, paint);
                }
            }
            canvas.drawPath(path, paint);
        }
        canvas.restore();

        if (description != null && !description.getText().isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            paint.setTextSize(description.getTextSize() * density);
            paint.setTextAlign(Paint.Align.RIGHT);
            float x = Float.isNaN(description.getX()) ? box.right : description.getX();
            float y = Float.isNaN(description.getY()) ? box.bottom - label : description.getY();
            canvas.drawText(description.getText(), x, y, paint);
        }
        renderer.drawExtras(canvas);
    }

    private void drawLabels(Canvas canvas, AxisBase axis, float min, float max, boolean horizontal, RectF box) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return;
        }
        paint.setTextAlign(horizontal ? Paint.Align.CENTER : Paint.Align.RIGHT);
        int count = axis.getLabelCount();
        for (int i = 0; i < count; i++) {
            // Labels fall at min, at max and at equal steps between, as with MPAndroidChart's
            // forced label count; without forcing, the library rounds the step to a tidy value.
            float value = min + (max - min) * i / (count - 1);
            float position = horizontal ? box.left + box.width() * i / (count - 1) : box.bottom - box.height() * i / (count - 1);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.LTGRAY);
                if (horizontal) {
                    canvas.drawLine(position, box.top, position, box.bottom, paint);
                } else {
                    canvas.drawLine(box.left, position, box.right, position, paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            String text = axis.getValueFormatter().getFormattedValue(value);
            if (horizontal) {
                canvas.drawText(text, position, box.bottom + paint.getTextSize() * 1.2f, paint);
            } else {
                canvas.drawText(text, box.left - paint.getTextSize() / 3, position + paint.getTextSize() / 3, paint);
            }
        }
    }

    /** Smallest and largest x and y over all entries: {xMin, xMax, yMin, yMax}. */
    private float[] dataRange() {
        float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int set = 0; data != null && set < data.getDataSetCount(); set++) {
            LineDataSet dataSet = data.getDataSetByIndex(set);
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                Entry e = dataSet.getEntryForIndex(i);
                range[0] = Math.min(range[0], e.getX());
                range[1] = Math.max(range[1], e.getX());
                range[2] = Math.min(range[2], e.getY());
                range[3] = Math.max(range[3], e.getY());
            }
        }
        // With no entries the axes span 0 to 1 and are still drawn, where MPAndroidChart shows its
        // no-data text instead.
        if (range[0] > range[1]) {
            return new float[]{0, 1, 0, 1};
        }
        return range;
    }
}
