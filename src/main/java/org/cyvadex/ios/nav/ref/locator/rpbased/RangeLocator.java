/*
 * Subtype of LocatorAlgorithm that adds no members of its own.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

public interface RangeLocator extends LocatorAlgorithm {
}
