/*
 * Converts a camera YUV_420_888 image to an ARGB bitmap pixel by pixel. Each plane is read through
 * its own row and pixel strides, and each channel is clamped to 0 to 255.
 */
package com.example.phonesensor;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * 相机图像格式转换.
 */
public class ImageUtils {

    /** Converts a YUV_420_888 image (full-range BT.601) to an ARGB_8888 bitmap of the same size. */
    public static Bitmap YUV_420_888toBitmap(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        // Reading through the row and pixel strides copes with padded rows and with chroma planes
        // that are either planar (pixel stride 1) or interleaved (pixel stride 2).
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();

        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            // Chroma is sampled once per 2×2 block, so rows 0 and 1, and columns 0 and 1, share
            // one U and one V.
            int uvRow = (row / 2) * uvRowStride;
            for (int column = 0; column < width; column++) {
                int y = yBuffer.get(row * yRowStride + column * yPixelStride) & 0xff;
                int uvIndex = uvRow + (column / 2) * uvPixelStride;
                // Chroma is centred on zero: a byte of 128 gives 0, so r, g and b all equal y and
                // the pixel is gray.
                int u = (uBuffer.get(uvIndex) & 0xff) - 128;
                int v = (vBuffer.get(uvIndex) & 0xff) - 128;
                int r = clamp(Math.round(y + 1.402f * v));
                int g = clamp(Math.round(y - 0.344136f * u - 0.714136f * v));
                int b = clamp(Math.round(y + 1.772f * u));
                pixels[row * width + column] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
