/*
 * Lifecycle subtype that adds no methods of its own.
 */
package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.Lifecycle;

public interface Notifier extends Lifecycle {
}
