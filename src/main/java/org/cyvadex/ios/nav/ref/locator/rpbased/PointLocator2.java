package org.cyvadex.ios.nav.ref.locator.rpbased;

public interface PointLocator2 extends LocatorAlgorithm {
}
