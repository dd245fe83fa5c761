/*
 * Marker contract that adds nothing to the ApplicationControl status and lifecycle operations.
 */
package org.cyvadex.ios.nav.api.control;

public interface ActivityDetectionControl extends ApplicationControl {

}
