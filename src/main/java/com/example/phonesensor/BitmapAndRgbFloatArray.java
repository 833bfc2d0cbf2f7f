/*
 * Pairs a bitmap with a float array so both can be passed around as one value.
 */
package com.example.phonesensor;

import android.graphics.Bitmap;

public class BitmapAndRgbFloatArray {

    public Bitmap bitmap;
    public float[] rgbFloatArray;
    public BitmapAndRgbFloatArray(Bitmap bitmap, float[] rgbFloatArray){
        this.bitmap = bitmap;
        this.rgbFloatArray = rgbFloatArray;
    }
}
