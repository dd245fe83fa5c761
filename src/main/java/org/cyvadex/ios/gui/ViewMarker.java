package org.cyvadex.ios.gui;

/** An empty marker interface. */
public interface ViewMarker {
}
