package org.cyvadex.ios.gui;

/** A layout behavior that assigns children by tag. */
public interface TaggedLayoutBehavior extends LayoutBehavior {
	/**
	 * Assigns the given child to this tagged layout behavior with the given tag type.
	 * 
	 * @param child
	 *              The child to assign.
	 * 
	 * @param tag
	 *              The tag to associate with that assignment.
	 */
	public void assignChild(LayoutChild child, Object tag);
}
