/*
 * Uses NeighbourPointLocator's behaviour unchanged under its own class name.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

public class DefaultLocator extends NeighbourPointLocator {
}
