/* Stand-in for the indoor-map SDK's map feature: its engine id (-1 while not on the map), type and centre. */
package com.prisaza.dm.android.mapsdk;

public class HDMFeature {
    public long _featureId = -1;
    public String _featureType = "";
    public HDMVec3 _center = new HDMVec3(0, 0, 0);

    public long getFeatureId() { return _featureId; }

    public void setFeatureId(long id) { _featureId = id; }

    public String getFeatureType() { return _featureType; }
}
