/*
 * Lifecycle subtype that declares no further methods.
 */
package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.Lifecycle;

public interface Observer2 extends Lifecycle {
}
