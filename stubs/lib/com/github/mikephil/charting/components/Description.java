// Stand-in for MPAndroidChart (no registry here serves it): a chart's caption, drawn at a pixel position.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";
    private float textSize = 12f;
    private float x = Float.NaN;
    private float y = Float.NaN;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
