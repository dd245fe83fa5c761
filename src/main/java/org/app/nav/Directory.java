package org.app.nav;

/** Whether PatternSplitter splits the position part of a record apart. */
public final class Directory {

	public static int USE_POSITIONING;

	private Directory() {
	}
}
