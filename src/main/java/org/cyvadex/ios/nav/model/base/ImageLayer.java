/*
 * Serializable description of one image layer, all in public fields. It holds image paths, a flag
 * for relative paths, tile size in pixels and pixel-to-millimetre ratios per axis. It also holds
 * offsets in millimetres and a column count that defaults to one.
 */
package org.cyvadex.ios.nav.model.base;

import java.io.Serializable;

public class ImageLayer implements Serializable {

    public boolean areRelativePaths;

    public int colums = 1;

    public String[] imagePaths;

    public static final long serialVersionUID = 4834573707267785346L;

    public int offsetXInMillimeters;

    public int offsetYInMillimeters;

    public double pixelXToMillimeterRatio;

    public double pixelYToMillimeterRatio;

    public int tileSizeXInPixel;

    public int tileSizeYInPixel;

    public ImageLayer() {
    }
}
