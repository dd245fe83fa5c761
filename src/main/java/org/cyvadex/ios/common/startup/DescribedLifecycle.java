package org.cyvadex.ios.common.startup;

/**
 * Managed lifecycle component that can describe itself.
 */
public interface DescribedLifecycle extends ManagedLifecycle {
	String describe();
}
