package org.cyvadex.ios.nav.ref.locator.rpbased;

public interface LocatorHandler extends LocatorAlgorithm {
}
