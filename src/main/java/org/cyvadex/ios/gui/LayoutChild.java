package org.cyvadex.ios.gui;

import android.view.View;

/** A base class for objects that can be contained in a layout container. */
public class LayoutChild {
	/** The lock shared by all layout children. */
	public static final Object lock = new Object();

	/** True iff this child is visible. */
	public boolean visible = true;

	/** X coordinate of this object's upper lefthand corner. */
	public int posX;

	/** Y coordinate of this object's upper lefthand corner. */
	public int posY;

	/** The width of this object. */
	public int width;

	/** The height of this object. */
	public int height;

	/** The background color of this object. */
	public Color background;

	/** The initial color the background was before it was first changed. */
	public Color initialBackground = background = Color.WHITE;

	/** The underlying Android view for this child. */
	public View view;

	/** The minimum size for this child. */
	public Size2 minSize;

	/** Preferred size of this child. */
	public Size2 prefSize;

	/** Parent for this layout child. */
	public transient ContainerControl parent;

	/** Flag read by the loops of this package. */
	public static boolean loopGuard;
	public static boolean flag;

	/** @return This instance's locking object. */
	public final Object getLock() {
		return lock;
	}

	/**
	 * Sets the size of this layout child.
	 * 
	 * @param w
	 *          The width to be assigned to this layout child
	 * 
	 * @param h
	 *          The height to be assigned to this layout child
	 */
	public void setSize(final int w, final int h) {
		width = w;
		height = h;
	}

	/**
	 * Sets the physical bounds for this layout child.
	 * 
	 * @param x
	 *          The left x-coordinate of this child
	 * 
	 * @param y
	 *          The upper y-coordinate of this child
	 * 
	 * @param w
	 *          The width to be assigned to this layout child
	 * 
	 * @param h
	 *          The height to be assigned to this layout child
	 */
	public void setBounds(final int x, final int y, final int w, final int h) {
		posX = x;
		posY = y;
		width = w;
		height = h;
	}

	/** @param color The new background color, also applied to the view if any */
	public void setBackground(final Color color) {
		background = color;

		if (null != view) {
			view.setBackgroundColor(background.getPacked());
		}
	}

	/** @param parentA The parent of this child */
	public void setParent(final ContainerControl parentA) {
		parent = parentA;
	}

	/** @param enabled The enabled state for the view */
	public void setEnabled(final boolean enabled) {
		/* Set the enabled state on the Android view. */
		view.setEnabled(enabled);
		view.postInvalidate();
	}

	/**
	 * Accessor method for this layout child's measure.
	 * 
	 * @return The size of the layout child, measured around width versus height
	 */
	public Size2 measure() {
		/* Cache the width and height. */
		width = view.getMeasuredWidth();
		height = view.getMeasuredHeight();

		return new Size2(width, height);
	}

	/** @param state The visibility flag of this child */
	public void setVisible(final boolean state) {
		visible = state;
	}

	/** @return The actual minimum size that this layout child provides. */
	public Size2 getMinSize() {
		final Size2 base = (null == minSize) ? this.getPrefSize() : minSize;
		return new Size2(base);
	}

	/** @return The actual preferred size that this layout child provides. */
	public Size2 getPrefSize() {
		final Size2 base = (null == prefSize) ? this.measure() : prefSize;
		return new Size2(base);
	}

	/** @return The actual width of this child. */
	public int getWidth() {
		return (0 >= width) ? measure().width : width;
	}

	/** @return The actual height of this child. */
	public int getHeight() {
		return (0 >= height) ? measure().height : height;
	}

	/** @return This child's parent. */
	public ContainerControl getParent() {
		return parent;
	}

	/** @return This layout child's actual bounds. */
	public IntBounds getBounds() {
		return new IntBounds(posX, posY, posX + width, posY + height);
	}

	/** @return True if and only if this child is enabled. */
	public boolean isEnabled() {
		return view.isEnabled();
	}

	/** @return True if and only if this child is visible. */
	public boolean isVisible() {
		return visible;
	}
}
