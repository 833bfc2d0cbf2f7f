// Part of the stand-in for the phone's camera under Robolectric: a reader that holds the frames the
// camera delivers and attaches each to the image it hands out. Robolectric's own reader keeps the
// buffer count, the maxImages limit and the listener calls.
package com.example.phonesensor.host;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(ImageReader.class)
public class ImageReaderShadow extends ShadowImageReader {
    private static final Map<Surface, ImageReaderShadow> readers = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private ImageReader reader;
    private final Queue<CameraScene.Frame> frames = new ConcurrentLinkedQueue<>();

    static ImageReaderShadow of(Surface surface) {
        return readers.get(surface);
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        readers.put(surface, this);
        return surface;
    }

    CameraScene.Frame capture() {
        return CameraScene.capture(reader.getWidth(), reader.getHeight());
    }

    /** Queues the frame and posts the buffer, as the camera does when it fills one. */
    void deliver(CameraScene.Frame frame) {
        frames.add(frame);
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    @Override
    protected int nativeImageSetup(Image image) {
        int status = super.nativeImageSetup(image);
        if (status == 0) {
            SurfaceImageShadow shadow = Shadow.extract(image);
            shadow.frame = frames.poll();
        }
        return status;
    }
}
