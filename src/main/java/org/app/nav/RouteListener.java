/*
 * Callback that receives one NavRecord per call.
 */
package org.app.nav;

public interface RouteListener {

    void handle(NavRecord line);

}
