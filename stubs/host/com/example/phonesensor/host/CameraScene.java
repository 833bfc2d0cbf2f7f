// Part of the stand-in for the phone's camera under Robolectric: the picture the camera sees. A run or
// test shows it a scene; each capture renders the scene of that moment as a YUV_420_888 frame laid out
// as devices give it (Y, then U and V interleaved one byte apart, NV21), full-range BT.601.
package com.example.phonesensor.host;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

public final class CameraScene {
    private static final Map<Application, Bitmap> scenes = new WeakHashMap<>();

    private CameraScene() {
    }

    /** What the camera sees from now on, in this test's application. */
    public static synchronized void show(Bitmap scene) {
        scenes.put(RuntimeEnvironment.getApplication(), scene);
    }

    /**
     * A black landscape frame with a grey band where OverlayView marks it (columns 650/1920 to
     * 660/1920); row r of the band has brightness[r * brightness.length / height].
     */
    public static Bitmap band(int width, int height, float[] brightness) {
        Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.BLACK);
        int[] row = new int[width * 660 / 1920 - width * 650 / 1920];
        for (int y = 0; y < height; y++) {
            int level = Math.round(brightness[y * brightness.length / height]);
            java.util.Arrays.fill(row, Color.rgb(level, level, level));
            scene.setPixels(row, 0, row.length, width * 650 / 1920, y, row.length, 1);
        }
        return scene;
    }

    /** The lamp a run sees when nobody set a scene: brighter in the middle of the band. */
    private static Bitmap lamp(int width, int height) {
        float[] brightness = new float[height];
        for (int y = 0; y < height; y++) {
            brightness[y] = 40 + 180 * (float) Math.sin(Math.PI * y / height);
        }
        return band(width, height, brightness);
    }

    static synchronized Frame capture(int width, int height) {
        Bitmap scene = scenes.get(RuntimeEnvironment.getApplication());
        if (scene == null) {
            scene = lamp(width, height);
        } else if (scene.getWidth() != width || scene.getHeight() != height) {
            scene = Bitmap.createScaledBitmap(scene, width, height, false);
        }
        return new Frame(scene);
    }

    /** One YUV_420_888 frame. */
    static final class Frame {
        final int width;
        final int height;
        final byte[] y;
        final byte[] vu;

        Frame(Bitmap picture) {
            width = picture.getWidth();
            height = picture.getHeight();
            int[] pixels = new int[width * height];
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            y = new byte[width * height];
            vu = new byte[width * ((height + 1) / 2)];
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    int p = pixels[row * width + column];
                    int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                    y[row * width + column] = (byte) clamp(0.299f * r + 0.587f * g + 0.114f * b);
                    if (row % 2 == 0 && column % 2 == 0) {
                        int at = (row / 2) * width + column;
                        vu[at] = (byte) clamp(0.5f * r - 0.418688f * g - 0.081312f * b + 128);
                        if (at + 1 < vu.length) {
                            vu[at + 1] = (byte) clamp(-0.168736f * r - 0.331264f * g + 0.5f * b + 128);
                        }
                    }
                }
            }
        }

        Image.Plane[] planes() {
            ByteBuffer v = ByteBuffer.wrap(vu, 0, vu.length - 1).slice();
            ByteBuffer u = ByteBuffer.wrap(vu, 1, vu.length - 1).slice();
            return new Image.Plane[]{new Plane(ByteBuffer.wrap(y), width, 1), new Plane(u, width, 2), new Plane(v, width, 2)};
        }

        private static int clamp(float value) {
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }

    /** One plane of a YUV_420_888 image over a buffer, with its strides. */
    public static final class Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        public Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
