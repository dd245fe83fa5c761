/* Stand-in for the indoor-map SDK's routing path feature: a computed route with its start and end markers. */
package com.prisaza.dm.android.mapsdk;

import com.prisaza.dm.android.routing.MapRouteInfo;

public class HDMRoutingPathFeature extends HDMFeature {
    public final MapRouteInfo mapRouteInfo;
    public long startPointId = -1, destPointId = -1;

    public HDMRoutingPathFeature(MapRouteInfo info) {
        mapRouteInfo = info;
        _featureType = "routing.line";
    }

    public MapRouteInfo getMapRouteInfo() { return mapRouteInfo; }

    public long getStartPointId() { return startPointId; }

    public void setStartPointId(long id) { startPointId = id; }

    public long getDestPointId() { return destPointId; }

    public void setDestPointId(long id) { destPointId = id; }
}
