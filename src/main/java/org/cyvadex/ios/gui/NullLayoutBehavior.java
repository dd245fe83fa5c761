package org.cyvadex.ios.gui;

/** A class that does nothing when laying out child components. */
public class NullLayoutBehavior implements LayoutBehavior {
	@Override
	public Size2 measure(final ContainerControl parent) {
		return new Size2(parent.width, parent.height);
	}

	@Override
	public void setChild(final String position, final LayoutChild kid) {
		/* Do nothing. */
	}

	/** Does nothing. */
	public void layoutChild(final LayoutChild child, final LayoutSpec spec) {
		/* Do nothing (again). */
	}

	/** Does nothing. */
	@Override
	public void layout(final ContainerControl parent) {
		/* Just do nothing. */
	}
}
