/*
 * Callback interface that receives a ClassificationWeight through handle.
 */
package org.app.nav;

public interface PositionHandler {

	public void handle(ClassificationWeight position);
}
