package org.cyvadex.ios.common.startup;

/**
 * Counter of the protocol client's flow checks.
 */
public final class ServiceProvider {

	public static int counter;
}
