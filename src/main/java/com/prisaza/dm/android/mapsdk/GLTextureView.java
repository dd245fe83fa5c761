/*
 * Hands a TextureView's surface to a shared GLThread that keeps rendering across views. On attach,
 * the view takes the thread over from any view held by a different parent MapView. It reuses the
 * thread's existing SurfaceTexture if there is one and reports its own size. Surface availability
 * and size changes are forwarded to the thread, and detaching unbinds the view. setGlThread must
 * be called before attachment, because the callbacks use glThread without a null check.
 */
package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener, View.OnLayoutChangeListener {
    /** String representation of the class name used for debug logging */
    public static final String TAG = "sdk::GLTextureView";
    /**
     * Shared render thread that outlives this view; it is set through setGlThread before the view
     * is attached.
     */
    public GLThread glThread;

    public GLTextureView(Context context) {
        this(context, null);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GLTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onAttachedToWindow () {
        super.onAttachedToWindow();
        Log.d(TAG, this.hashCode() + " onAttachedToWindow");
        //check if there is already an GLTextureView existing
        if ( glThread.getTextureView() != null ) {
            Log.d(TAG, "try to remove textureview: " + glThread.getTextureView().hashCode());
            MapView mapView = (MapView) glThread.getTextureView().getParent();

            // If the bound view has no MapView parent or shares this view's parent, attachment
            // ends here: the listener is never set and the thread stays bound to the other view.
            if ( mapView == null || mapView == this.getParent() ) {
                return;
            }

            mapView.removeGLTextureView();
            glThread.setTextureView(null);
        }

        setSurfaceTextureListener(this);
        // Reusing the thread's SurfaceTexture lets a newly attached view show the same surface the
        // thread already renders to.
        SurfaceTexture surfaceTexture = glThread.getSurface();
        if (surfaceTexture != null) {
            setSurfaceTexture(surfaceTexture);
        }
        glThread.setTextureView(this);
        // Measured sizes can be 0 before the first measure pass; onSurfaceTextureSizeChanged
        // forwards later sizes.
        glThread.onWindowResize(getMeasuredWidth(), getMeasuredHeight());
    }


    @Override
    public void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        Log.d(TAG, this.hashCode() + " onDetachedFromWindow");
        glThread.setTextureView(null);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Log.i(TAG, "onLayoutChange: ");
    }


    public void setGlThread(GLThread thread) {
        glThread = thread;
    }
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable: " + width + " " + height);
        glThread.updateSurface(width, height);
        SurfaceTexture surfaceTexture = glThread.getSurface();
        if (surfaceTexture != null) {
            setSurfaceTexture(surfaceTexture);
        }
        glThread.setTextureView(this);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureSizeChanged: " + width + " " + height);

        // propagate surface resize events to our rendering core
        glThread.onWindowResize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "onSurfaceTextureDestroyed: ");

        // Returning false tells TextureView not to release the SurfaceTexture, so the thread keeps
        // it for the next attached view.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
