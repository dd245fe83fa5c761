package org.cyvadex.ios.nav.api.pos;

import org.cyvadex.ios.common.api.Tagged;

/**
 * A position along a path: distance travelled, rotation and elevation relative to the start.
 */
public interface PathPosition extends Tagged {
}
