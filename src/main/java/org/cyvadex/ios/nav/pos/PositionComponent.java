/*
 * Marker interface that makes position components Lifecycle participants without adding members.
 */
package org.cyvadex.ios.nav.pos;

import org.cyvadex.ios.common.startup.Lifecycle;

public interface PositionComponent extends Lifecycle
{

}
