package org.cyvadex.ios.gui;

/** Marks a bounds object that provides its corner coordinates. */
public interface BoundsProvider {
}
