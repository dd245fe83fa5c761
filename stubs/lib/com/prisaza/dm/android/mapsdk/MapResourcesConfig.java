/* Stand-in for the indoor-map SDK's names of the files in an installed map (fixed names in this stand-in). */
package com.prisaza.dm.android.mapsdk;

public class MapResourcesConfig {
    public String getAtlas() { return "atlas"; }

    public String getTiles() { return "tiles"; }

    public String getFont() { return "font"; }

    public String getIcons() { return "icons"; }

    /** The map's settings (properties: origin, levels, floor height, size). */
    public String getMapConfig() { return "map.properties"; }

    /** The routing graph (lines "p x y floor" and "e from to [type]", points counted from 0, x/y in metres). */
    public String getDatabase() { return "routing.txt"; }

    public String getMapStyle() { return "style"; }

    public String getMapRule() { return "rule"; }
}
