/*
 * A configurable component that can be started, with a result that reports success, and later
 * stopped.
 */
package org.app.nav;

public interface NavComponent extends org.cyvadex.ios.common.ConfigView {

	boolean start();

	void stop();
    
}
