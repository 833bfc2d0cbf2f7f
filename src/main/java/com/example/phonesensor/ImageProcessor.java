/*
 * Reads a spectrum out of a camera frame off the main thread. processImageAsync queues
 * processImage on one worker, which averages a narrow vertical band of columns row by row into a
 * Result. The Result, or null after a RuntimeException, is then posted to the listener on the main
 * thread. Every instance shares that worker, so frames are processed one at a time in the order
 * they were submitted.
 */
package com.example.phonesensor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 从一帧图像中读出光谱. The band is where OverlayView marks it: columns 650/1920 to 660/1920 of the
 * landscape frame; the spectrum runs along its rows, one value per row.
 */
public class ImageProcessor {
    private static final String TAG = "PhoneSensor";
    /**
     * Static and single-threaded: every ImageProcessor feeds this one queue, so two frames are
     * never processed at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 任务完成时在主线程回调. */
    public interface TaskListener extends com.example.phonesensor.TaskListener {
    }

    /** Computes the Result off the main thread and hands it to the listener on the main thread, or null if it fails. */
    public void processImageAsync(Bitmap bitmap, TaskListener listener) {
        executor.execute(() -> {
            Result result;
            try {
                result = processImage(bitmap);
            } catch (RuntimeException e) {
                Log.e(TAG, "processImageAsync: 图像处理失败", e);
                result = null;
            }
            // A final copy for the posted lambda, since result is assigned on two paths and so is
            // not effectively final.
            Result done = result;
            mainHandler.post(() -> listener.onTaskCompleted(done));
        });
    }

    private Result processImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The band's bounds scale with frame width, and integer division rounds both ends down. At
        // 1920 wide the band is columns 650 to 659 (10 columns); at 1080 wide it is 365 to 370 (6
        // columns).
        int start = width * 650 / 1920;
        int bandWidth = width * 660 / 1920 - start;
        int[] pixels = new int[bandWidth * height];
        // Only the band is copied, with the band width as stride, so a row's pixels start at row *
        // bandWidth.
        bitmap.getPixels(pixels, 0, bandWidth, start, 0, bandWidth, height);

        Result result = new Result();
        result.rgbBitmap = bitmap;
        result.rgbSumValues = new float[height];
        result.rgbRealSumValues = new float[height];
        result.r_values = new float[height];
        result.g_values = new float[height];
        result.b_values = new float[height];
        for (int row = 0; row < height; row++) {
            int r = 0, g = 0, b = 0;
            for (int column = 0; column < bandWidth; column++) {
                int pixel = pixels[row * bandWidth + column];
                // Pixels are packed ARGB; alpha is ignored and each channel adds 0 to 255.
                r += (pixel >> 16) & 0xff;
                g += (pixel >> 8) & 0xff;
                b += pixel & 0xff;
            }
            result.r_values[row] = (float) r / bandWidth;
            result.g_values[row] = (float) g / bandWidth;
            result.b_values[row] = (float) b / bandWidth;
            result.rgbRealSumValues[row] = r + g + b;
            // Dividing by three channels times the band width keeps the 0 to 255 scale: a white
            // 10-column row sums to 7650 and gives 255.
            result.rgbSumValues[row] = (float) (r + g + b) / (3 * bandWidth);
        }
        return result;
    }
}
