/*
 * Stand-in for the indoor-map SDK's GL render thread. There is no GL here: while resumed it draws a
 * frame (calls the renderer) every 16 ms on the main looper, after running the queued events.
 */
package com.prisaza.dm.android.mapsdk;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.prisaza.dm.android.utils.DeepMap;

public class GLThread {
    public static DeepMap deepMap;
    private static final GLThread[] instances = new GLThread[4];

    public volatile boolean isCreated, isInited, needSetNativeData;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MapRenderer renderer;
    private TextureView textureView;
    private boolean resumed, surfaceReady;
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!resumed || renderer == null) return;
            renderer.onDrawFrame(null);
            handler.postDelayed(this, 16);
        }
    };

    public static synchronized GLThread getInstance(int glVersion) {
        if (instances[glVersion] == null) instances[glVersion] = new GLThread();
        return instances[glVersion];
    }

    public void setRenderer(MapRenderer renderer) { this.renderer = renderer; }

    public TextureView getTextureView() { return textureView; }

    public void setTextureView(TextureView view) { textureView = view; }

    /** No GL surface exists here. */
    public SurfaceTexture getSurface() { return null; }

    public void updateSurface(int width, int height) { onWindowResize(width, height); }

    public void onWindowResize(int width, int height) {
        if (renderer == null) return;
        if (!surfaceReady) {
            surfaceReady = true;
            renderer.onSurfaceCreated(null, null);
        }
        renderer.onSurfaceChanged(null, width, height);
    }

    public void queueEvent(Runnable r) { handler.post(r); }

    public void onResume() {
        // The frame loop is (re)started on each resume: one loop at a time.
        resumed = true;
        handler.removeCallbacks(frame);
        handler.post(frame);
    }

    public void onPause() {
        resumed = false;
        handler.removeCallbacks(frame);
    }
}
