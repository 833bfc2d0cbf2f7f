// Stand-in for OpenCV's Android loader: the desktop OpenCV (org.openpnp:opencv) loads its own natives here.
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {
    private static boolean loaded;

    /** Loads OpenCV's natives once for this class loader; true when they are loaded. */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                // Extracts the library to a new file, so each of Robolectric's class loaders can load its own.
                OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }
}
