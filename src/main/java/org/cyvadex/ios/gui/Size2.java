package org.cyvadex.ios.gui;

/**
 * Simple storage class for 2D size. Fields are not synchronized. It is up to the calling classes to use them safely.
 */
public class Size2 {
	public int width;
	public int height;

	public Size2(Size2 size) {
		width = size.width;
		height = size.height;
	}

	public Size2(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
