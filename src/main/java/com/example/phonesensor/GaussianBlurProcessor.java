package com.example.phonesensor;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class GaussianBlurProcessor {

    //高斯模糊
    public static Bitmap applyGaussianBlur(Bitmap bitmap, int kernelSize) {
        // The kernel must be odd so it has a centre pixel; 5 gives a 5x5 window. Sigma 0 lets
        // OpenCV derive it from the size.
        if (kernelSize % 2 == 0) {
            throw new IllegalArgumentException("Kernel size must be an odd number");
        }

        // Convert the input bitmap to a Mat object
        Mat src = new Mat();
        Utils.bitmapToMat(bitmap, src);

        // Create an empty Mat object for the output image
        Mat dst = new Mat(src.rows(), src.cols(), CvType.CV_8UC3);

        // Apply the Gaussian blur filter
        Imgproc.GaussianBlur(src, dst, new Size(kernelSize, kernelSize), 0);

        // Convert the output Mat object back to a bitmap
        Bitmap resultBitmap = Bitmap.createBitmap(dst.cols(), dst.rows(), Bitmap.Config.ARGB_8888);
        // The returned bitmap is a new object; the input bitmap is only read.
        Utils.matToBitmap(dst, resultBitmap);

        // Release the Mat objects
        src.release();
        dst.release();

        // Return the filtered bitmap
        return resultBitmap;
    }

}
