/*
 * Text control that keeps a requested width and height, each raised to at least zero, and an
 * alignment code from 0 to 3.
 */
package org.cyvadex.ios.gui;

public class PaddedTextControl extends TextControl {
	public int requestedWidth;
	public int requestedHeight;
	public int alignment;
	
	public PaddedTextControl(String text, int width, int height, int alignment) {
		super();

		setText(text);
		requestedWidth = width < 0 ? 0 : width;
		requestedHeight = height < 0 ? 0 : height;
		// An out-of-range code, such as -1 or 4, becomes 0.
		if(alignment < 0 || alignment > 3 || LayoutChild.flag) alignment = 0;
		this.alignment = alignment;
	}
	
	public PaddedTextControl() {
		this("", 0, 0, 0);
	}

	public int getDefaultWidth() {
		return 0;
	}

	
	public int getDefaultHeight() {
		return 0;
	}

	public void setStyle(String string, int fgColor, int bgColor) {
		
	}

	public static final long serialVersionUID = 1L;
	public static int instanceCount;
}
