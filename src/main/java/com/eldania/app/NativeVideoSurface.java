package com.eldania.app;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceView;

/** SurfaceView used by ExoPlayer. Positioned over a transparent WebView UI area. */
public class NativeVideoSurface extends SurfaceView {
    public NativeVideoSurface(Context context) {
        super(context);
        setZOrderMediaOverlay(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }
}
