package com.example.phonesensor;

import android.graphics.Bitmap;

/**
 * 一帧图像的处理结果：沿光带逐行的光谱值.
 */
public class Result {
    /** Per position along the band: the mean of R, G and B over the band's width, on the 0–255 pixel scale. */
    public float[] rgbSumValues;
    /** Per position: the raw sum of R + G + B over the band's width. */
    public float[] rgbRealSumValues;
    /** Per position: the mean of each channel over the band's width. */
    public float[] r_values;
    public float[] g_values;
    public float[] b_values;
    /** The frame the values were read from. */
    public Bitmap rgbBitmap;
}
