package org.cyvadex.ios.common.startup;

/**
 * This spec identifies components that have explicitly 
 * declared management of resources.
 */
public interface ManagedLifecycle extends Lifecycle {}
