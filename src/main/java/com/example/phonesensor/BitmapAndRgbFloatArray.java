package com.example.phonesensor;

import android.graphics.Bitmap;

/**
 * Pairs a bitmap with a float array; both fields are public and mutable.
 */
public class BitmapAndRgbFloatArray {

    public Bitmap bitmap;
    public float[] rgbFloatArray;
    public BitmapAndRgbFloatArray(Bitmap bitmap0, float[] rgbFloatArray0){
        this.bitmap = bitmap0;
        this.rgbFloatArray = rgbFloatArray0;
    }
}
