package org.cyvadex.ios.gui;

/** Within TaggedLayout, data that helps lay out child controls. */
public class LayoutSpec {
	/** The gravity. */
	public int gravity;

	/** The weight. */
	public int weight;

	/** The top. */
	public int top;

	/** The left. */
	public int left;

	/** The height. */
	public int height;

	/** The width. */
	public int width;

	/** The margins. */
	public Insets margins;
}
