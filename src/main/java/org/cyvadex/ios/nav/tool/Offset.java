/*
 * Holds a mutable x and y coordinate pair tied to the AppConfig passed in at construction.
 */
package org.cyvadex.ios.nav.tool;

public class Offset {

	public final AppConfig parent;
    public double coordX;
    public double coordY;

    public Offset(final AppConfig parent, final double x, final double y) {
        this.parent = parent;
        this.coordX = x;
        this.coordY = y;
    }

}
