// Stand-in for MPAndroidChart (no registry here serves it): what the X and Y axes share.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase {
    private Float minimum;
    private Float maximum;
    private int labelCount = 6;
    private boolean enabled = true;
    private boolean drawLabels = true;
    private boolean drawGridLines = true;
    private ValueFormatter formatter = new ValueFormatter() { };

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        maximum = max;
    }

    /** The minimum set on the axis, or the data's own when none is set. */
    public float getAxisMinimum(float dataMin) {
        return minimum != null ? minimum : dataMin;
    }

    public float getAxisMaximum(float dataMax) {
        return maximum != null ? maximum : dataMax;
    }

    /** Labels are spread evenly from minimum to maximum here, whatever the granularity. */
    public void setGranularity(float granularity) {
    }

    /** Labels are always spread evenly from minimum to maximum here, so force is accepted as given. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, count);
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawLabels(boolean draw) {
        drawLabels = draw;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return formatter;
    }
}
