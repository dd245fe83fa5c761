/* Stand-in for the indoor-map SDK's polygon feature: rings of API points and its height range. */
package com.prisaza.dm.android.mapsdk;

import java.util.ArrayList;

public class HDMPolygonFeature extends HDMFeature {
    public ArrayList<ArrayList<HDMVec2>> linearRings = new ArrayList<>();
    public float zmin, zmax;

    public HDMPolygonFeature(String type) { _featureType = type; }
}
