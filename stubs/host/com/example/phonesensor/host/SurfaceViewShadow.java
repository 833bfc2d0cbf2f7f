// Part of the stand-in for the phone's camera under Robolectric: a SurfaceView whose surface turns valid,
// with surfaceCreated and surfaceChanged, once the view is attached to the shown screen.
package com.example.phonesensor.host;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class SurfaceViewShadow extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // The surface is made and both callbacks fire right on attach, with the view's size at
        // that moment (zero if not yet laid out), where a device does this after the window's
        // layout.
        holder.create(view.getWidth(), view.getHeight());
    }

    private static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private Surface surface = new Surface();

        Holder() {
            surface.release();
        }

        void create(int width, int height) {
            surface = new Surface(new SurfaceTexture(0));
            for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
