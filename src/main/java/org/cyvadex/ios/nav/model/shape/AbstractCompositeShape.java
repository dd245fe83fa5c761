/*
 * Common abstract parent for shapes built out of other shapes.
 */
package org.cyvadex.ios.nav.model.shape;

public abstract class AbstractCompositeShape extends Shape {
	
	public static final long serialVersionUID = 1L;

}
