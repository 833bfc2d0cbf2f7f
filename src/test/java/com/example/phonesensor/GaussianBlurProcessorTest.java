/*
 * Blurs a bitmap that is half black and half white with GaussianBlurProcessor. It checks that an
 * odd kernel softens only the edge, into a new bitmap, and that an even kernel is refused.
 */
package com.example.phonesensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GaussianBlurProcessorTest {

    @Test
    public void anOddKernelBlursAnEdgeAndAnEvenOneIsRefused() {
        // The OpenCV native library must load in the test JVM before any blur.
        assertTrue(OpenCVLoader.initDebug());
        Bitmap halves = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.BLACK);
        for (int x = 10; x < 20; x++) {
            for (int y = 0; y < 10; y++) {
                halves.setPixel(x, y, Color.WHITE);
            }
        }

        Bitmap blurred = GaussianBlurProcessor.applyGaussianBlur(halves, 5);

        assertEquals(20, blurred.getWidth());
        // Pixels more than two columns from the edge, beyond the reach of a size-5 kernel, stay
        // pure black or pure white.
        assertEquals(Color.BLACK, blurred.getPixel(2, 5));
        assertEquals(Color.WHITE, blurred.getPixel(17, 5));
        int left = Color.red(blurred.getPixel(9, 5));
        int right = Color.red(blurred.getPixel(10, 5));
        // The two pixels either side of the edge at x=10 move toward gray but stay on their own
        // side of 128.
        assertTrue("edge softened: " + left + ", " + right, left > 40 && left < 128 && right > 128 && right < 215);
        assertEquals(Color.BLACK, halves.getPixel(9, 5));
        assertThrows(IllegalArgumentException.class, () -> GaussianBlurProcessor.applyGaussianBlur(halves, 4));
    }
}
