package org.cyvadex.ios.nav.api.pos;

import org.cyvadex.ios.common.api.Tagged;

/**
 * Which sources (by identity) contributed to a position, with their weights.
 */
public interface PositionSourceInformation extends Tagged {
}
