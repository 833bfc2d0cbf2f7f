// Part of the stand-in for the phone's camera under Robolectric: each capture whose request targets an
// ImageReader delivers one frame of the current scene to it, then reports the capture completed; the
// repeating preview delivers nothing to the reader.
package com.example.phonesensor.host;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class CaptureSessionShadow extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSession session;

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Handler target = handler != null ? handler : new Handler(Looper.myLooper());
        for (Surface surface : request.getTargets()) {
            ImageReaderShadow reader = ImageReaderShadow.of(surface);
            if (reader != null) {
                CameraScene.Frame frame = reader.capture();
                target.post(() -> reader.deliver(frame));
            }
        }
        if (callback != null) {
            target.post(() -> callback.onCaptureCompleted(session, request, Shadow.newInstanceOf(TotalCaptureResult.class)));
        }
        return 1;
    }

    @Implementation
    protected void stopRepeating() {
    }
}
