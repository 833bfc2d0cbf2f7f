// Part of the stand-in for the phone's camera under Robolectric: an image from the reader gives the
// Y, U and V planes of the frame attached to it.
package com.example.phonesensor.host;

import android.media.Image;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class SurfaceImageShadow extends ShadowImageReader.ShadowSurfaceImage {
    CameraScene.Frame frame;

    @Implementation
    protected Image.Plane[] getPlanes() {
        return frame.planes();
    }
}
