package org.cyvadex.ios.gui;

/** An interface for laying out child components. */
public interface LayoutBehavior {
	/**
	 * Measures the layout behavior for the given parent component.
	 * 
	 * @param parent
	 *               The component for which the behavior's layout should be measured.
	 * 
	 * @return Size2 The size of the component for which this behavior's layout has
	 *         been measured.
	 */
	public Size2 measure(ContainerControl parent);

	/**
	 * Sets the given child of the given behavior's layout.
	 * 
	 * @param position
	 *                 The position constraint of the given child.
	 * 
	 * @param child
	 *                 The child component that is to be included within the layout.
	 */
	public void setChild(String position, LayoutChild child);

	/**
	 * Lays out the children of the given container.
	 * 
	 * @param parent
	 *               The container whose children are to be laid out.
	 */
	public void layout(ContainerControl parent);
}
