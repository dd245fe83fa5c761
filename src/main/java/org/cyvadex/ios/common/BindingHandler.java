/*
 * Callback contract whose single method receives each Binding to handle.
 */
package org.cyvadex.ios.common;

public interface BindingHandler {

	void handle(Binding binding);
}
