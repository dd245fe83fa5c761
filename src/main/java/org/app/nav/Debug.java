package org.app.nav;

import org.cyvadex.ios.common.startup.RefCountedStartable;

/**
 * Base of the navigation components that take part in the record routes: a started/stopped service.
 */
public abstract class Debug extends RefCountedStartable {
}
