/*
 * Serializable holder for an array of image layers, which starts empty rather than null.
 */
package org.cyvadex.ios.nav.model.base;

import java.io.Serializable;

public class EntityImageCollection implements Serializable {

    public static final long serialVersionUID = -6430915646471267897L;

    public ImageLayer[] imageLayers = new ImageLayer[0];

    public EntityImageCollection() {}
}
