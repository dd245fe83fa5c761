/* Stand-in for the indoor-map SDK's gesture handling: taps and long presses reach the engine at the touched point. */
package com.prisaza.dm.android.mapsdk;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureDetectorManager {
    private final MapView mapView;
    private final GestureDetector detector;
    private boolean longPressEnabled = true, tapEnabled = true;

    public GestureDetectorManager(MapView view) {
        mapView = view;
        detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapEnabled) mapView.api.singleTap(fx(e), fy(e));
                return tapEnabled;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longPressEnabled) mapView.api.longPress(fx(e), fy(e));
            }
        });
    }

    private double fx(MotionEvent e) { return mapView.getWidth() > 0 ? e.getX() / mapView.getWidth() : 0.5; }

    private double fy(MotionEvent e) { return mapView.getHeight() > 0 ? e.getY() / mapView.getHeight() : 0.5; }

    public boolean onTouchEvent(MotionEvent event) { return detector.onTouchEvent(event) || true; }

    public void setLongPressEnabled(boolean b) { longPressEnabled = b; }

    public void setTapEnabled(boolean b) { tapEnabled = b; }

    public void setDoubleTapEnabled(boolean b) { }

    public void setZoomEnabled(boolean b) { }

    public void setRotationEnabled(boolean b) { }

    public void setTiltRotationEnabled(boolean b) { }
}
