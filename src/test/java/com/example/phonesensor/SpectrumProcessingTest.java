/*
 * Tests three pieces of the app's processing without any screen. ImageProcessor turns a frame into
 * per-row channel values and sums. ImageUtils converts a YUV_420_888 image that has padded rows
 * and interleaved chroma into a bitmap. CrossCorrelation shifts a spectrum back onto its
 * reference. FakeImage feeds the conversion its width, height and planes, with the rest of Image
 * fixed at zero or doing nothing.
 */
package com.example.phonesensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;

import com.example.phonesensor.host.CameraScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/** The app's own image and spectrum rules that the capture screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SpectrumProcessingTest {

    @Test
    public void resultReadsTheMarkedBandRowByRowOnThePixelScale() {
        Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        // A background of 250 outside the band; the expected numbers show that only columns 650 to
        // 659 are counted.
        frame.eraseColor(Color.rgb(250, 250, 250));
        for (int row = 0; row < 1080; row++) {
            for (int column = 650; column < 660; column++) {
                // Row 150 has R 150 in all ten columns, G 30, and B 90 in column 650 only, so the
                // column means are 150, 30 and 90 / 10 = 9.
                frame.setPixel(column, row, Color.rgb(row % 200, 30, column == 650 ? 90 : 0));
            }
        }
        Result[] delivered = new Result[1];
        new ImageProcessor().processImageAsync(frame, result -> delivered[0] = result);
        Await.until(() -> delivered[0] != null);

        Result result = delivered[0];
        assertSame(frame, result.rgbBitmap);
        assertEquals(1080, result.rgbSumValues.length);
        assertEquals(150f, result.r_values[150], 1e-4f);
        assertEquals(30f, result.g_values[150], 1e-4f);
        assertEquals(9f, result.b_values[150], 1e-4f);
        // The real sum adds R+G+B over the ten pixels: 10 * (150 + 30) + 90 = 1890.
        assertEquals(10 * (150 + 30) + 90, result.rgbRealSumValues[150], 1e-3f);
        // rgbSumValues is the mean of the three channel means: (150 + 30 + 9) / 3 = 63.
        assertEquals((150 + 30 + 9) / 3f, result.rgbSumValues[150], 1e-4f);
        // Row 199 has the largest R in the row % 200 ramp.
        assertEquals((199 + 30 + 9) / 3f, result.rgbSumValues[199], 1e-4f);
    }

    @Test
    public void yuvWithPaddedRowsAndInterleavedChromaBecomesTheSamePixels() {
        int width = 4, height = 2, rowStride = 8;
        byte[] y = new byte[rowStride * height];
        // One chroma row serves both image rows, since 4:2:0 halves the chroma height, and each of
        // the two pixel pairs has its own V,U byte pair.
        byte[] vu = new byte[rowStride];
        for (int column = 0; column < width; column++) {
            // The top row has luma 0, 50, 100 and 150, and the bottom row is all 255.
            y[column] = (byte) (50 * column);
            y[rowStride + column] = (byte) 255;
        }
        vu[0] = (byte) 128; // V of the left pair: grey
        vu[1] = (byte) 128; // U
        vu[2] = (byte) 200; // V of the right pair: red shift
        vu[3] = (byte) 100; // U
        // U starts at byte 1 and V at byte 0 of the same array, both with pixel stride 2, which
        // gives the V,U interleaving.
        Image image = new FakeImage(width, height,
                new CameraScene.Plane(ByteBuffer.wrap(y), rowStride, 1),
                new CameraScene.Plane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), rowStride, 2),
                new CameraScene.Plane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), rowStride, 2));

        Bitmap bitmap = ImageUtils.YUV_420_888toBitmap(image);

        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        // U = V = 128 means zero chroma, so pixels 0 and 1 come out grey at their own luma, 0 and
        // 50.
        assertEquals(Color.rgb(0, 0, 0), bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(50, 50, 50), bitmap.getPixel(1, 0));
        assertEquals(Color.rgb(255, 255, 255), bitmap.getPixel(0, 1));
        // y=100, u=-28, v=72: r = 100 + 1.402*72, g = 100 - 0.344*(-28) - 0.714*72, b = 100 + 1.772*(-28)
        assertEquals(Color.rgb(201, 58, 50), bitmap.getPixel(2, 0));
    }

    @Test
    public void compensateMovesAShiftedSpectrumBackAndLeavesAnAlignedOneAlone() {
        float[] reference = new float[200];
        for (int i = 0; i < reference.length; i++) {
            reference[i] = (float) Math.exp(-Math.pow((i - 100) / 8.0, 2));
        }
        float[] shifted = new float[200];
        // The copy moves the peak 7 places to the right and leaves the first 7 entries at 0.
        System.arraycopy(reference, 0, shifted, 7, 193);
        CrossCorrelation correlation = new CrossCorrelation(reference);

        float[] aligned = correlation.compensate(shifted);
        assertEquals(200, aligned.length);
        for (int i = 0; i < 193; i++) {
            // After compensation the first 193 entries must equal the reference; the last 7 are
            // not checked.
            assertEquals(reference[i], aligned[i], 1e-6f);
        }
        // An input that is already aligned must come back exactly unchanged.
        assertArrayEquals(reference, correlation.compensate(reference.clone()), 0f);
    }

    /**
     * Reports YUV_420_888 with the given size and planes; timestamp, transform and scaling mode
     * are 0, and close does nothing.
     */
    private static final class FakeImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        FakeImage(int width, int height, Plane... planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override
        public int getFormat() {
            return android.graphics.ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
