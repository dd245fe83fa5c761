/* Stand-in for the indoor-map SDK's map configuration: the map data package's settings (see NativeAPI). */
package com.prisaza.dm.android.mapsdk;

import java.util.Properties;

public class MapConfig {
    public final Properties properties;

    public MapConfig(Properties properties) { this.properties = properties; }
}
