/*
 * Holds the Context passed in at construction, for saving images.
 */
package com.example.phonesensor;

import android.content.Context;

/**
 * 图像保存器，持有保存图像所用的 Context.
 */
public class ImageSaver {
    private final Context context;

    public ImageSaver(Context context) {
        this.context = context;
    }
}
