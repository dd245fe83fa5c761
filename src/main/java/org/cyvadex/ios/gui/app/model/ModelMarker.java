/*
 * Declares an interface with no members.
 */
package org.cyvadex.ios.gui.app.model;

public interface ModelMarker {
}
