// Part of the stand-in for the phone's camera under Robolectric: a capture session configured on the
// caller's looper when the app passes no handler.
package com.example.phonesensor.host;

import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class CameraDeviceShadow extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) {
        CameraCaptureSession session = ReflectionHelpers.callInstanceMethod(ShadowCameraDeviceImpl.class, this,
                "createCameraCaptureSession", ClassParameter.from(CameraCaptureSession.StateCallback.class, callback));
        (handler != null ? handler : new Handler(Looper.myLooper())).post(() -> callback.onConfigured(session));
    }
}
