/*
 * Holds one global static boolean flag, false by default.
 */
package org.cyvadex.ios.nav.tool;

public class Flags {

	public static boolean disabled;
}
