/* Stand-in for the indoor-map SDK's spotlight (a position marker): its coordinate, engine id and look. */
package com.prisaza.dm.android.mapsdk;

import com.prisaza.dm.android.mapsdk.jni.NativeAPI;
import com.prisaza.dm.android.mapsdk.utils.UIColor;

public class Spotlight {
    public HDMVec3 coordinate;
    public long engineSpotlightID = -1;
    public NativeAPI api;
    public UIColor innerColor, outerColor, accuracyColor, innerXRayColor, outerXRayColor, accuracyXRayColor;
    public float aboveLevelVisibilityFactor, xRayVisibilityFactor, cameraMinScale, cameraMaxScale, innerRadius, outerRadius;
    public boolean enableXRay, enableCameraScale;

    public Spotlight(HDMVec3 coordinate) { this.coordinate = coordinate; }

    public void setInnerColor(UIColor c) { innerColor = c; }

    public void setOuterColor(UIColor c) { outerColor = c; }

    public void setAccuracyColor(UIColor c) { accuracyColor = c; }

    public void setInnerXRayColor(UIColor c) { innerXRayColor = c; }

    public void setOuterXRayColor(UIColor c) { outerXRayColor = c; }

    public void setAccuracyXRayColor(UIColor c) { accuracyXRayColor = c; }

    public void setAboveLevelVisibilityFactor(float f) { aboveLevelVisibilityFactor = f; }

    public void setXRayVisibilityFactor(float f) { xRayVisibilityFactor = f; }

    public void setEnableXRay(boolean b) { enableXRay = b; }

    public void setEnableCameraScale(boolean b) { enableCameraScale = b; }

    public void setCameraMinScale(float f) { cameraMinScale = f; }

    public void setCameraMaxScale(float f) { cameraMaxScale = f; }

    public void setInnerRadius(float f) { innerRadius = f; }

    public void setOuterRadius(float f) { outerRadius = f; }
}
