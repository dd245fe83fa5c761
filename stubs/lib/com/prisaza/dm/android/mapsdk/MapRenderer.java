/* Stand-in for the indoor-map SDK's renderer callbacks, driven by the GLThread stand-in. */
package com.prisaza.dm.android.mapsdk;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface MapRenderer {
    boolean onDrawFrame(GL10 gl);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceDestroyed(GL10 gl);
}
