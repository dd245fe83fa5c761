package org.cyvadex.ios.gui;

/** Global mode of the GUI classes. */
public final class GuiFlags {
	public static int mode;
}
