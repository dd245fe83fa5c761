package org.cyvadex.ios.common;

/**
 * Kinds of the records the navigation notifier sends (their labels are hidden, so the kind is the first of them).
 */
public final class Kind {
	public static final Kind2 NAV_RECORD = Kind2.VALUE_0;
}
