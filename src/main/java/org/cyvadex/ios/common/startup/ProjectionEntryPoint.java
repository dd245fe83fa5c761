package org.cyvadex.ios.common.startup;

/**
 * Counter of the protocol and projection code's flow checks.
 */
public final class ProjectionEntryPoint {

	public static int instanceCount;
}
