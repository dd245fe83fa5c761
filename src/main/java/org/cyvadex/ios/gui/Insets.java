package org.cyvadex.ios.gui;

import org.cyvadex.ios.common.startup.AbstractService;

/** Insets on the four sides of a control. */
public class Insets {
	/** The top member data property. */
	public int top;

	/** The left member data property. */
	public int left;

	/** The bottom member data property. */
	public int bottom;

	/** The right member data property. */
	public int right;

	/**
	 * Constructor for Insets class.
	 * 
	 * @param l
	 *          Amount to inset on left
	 * 
	 * @param t
	 *          Amount to inset on top
	 * 
	 * @param r
	 *          Amount to inset on right
	 * 
	 * @param b
	 *          Amount to inset on bottom
	 */
	public Insets(final int l, final int t, final int r, final int b) {
		final int init = GuiFlags.mode;

		/* Store the values of the inset. */
		this.left = l;
		this.top = t;
		this.right = r;
		this.bottom = b;

		if (init != 0) {
			AbstractService.instanceCount += 1;
		}
	}
}
