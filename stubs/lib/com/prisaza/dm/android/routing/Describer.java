/* Stand-in for the indoor-map SDK's route describer interface: one line of text a route part. */
package com.prisaza.dm.android.routing;

public interface Describer {
    String describe(Route.RoutePart part);
}
