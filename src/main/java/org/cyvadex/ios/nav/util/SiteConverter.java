/*
 * Converts positions between WGS84 and local coordinates of the site that getSite returns.
 */
package org.cyvadex.ios.nav.util;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

public interface SiteConverter
{

  // Get reference
  Site getSite();

  Position3D toLocal(PositionWGS84 posWGS84);

  PositionWGS84 toWgs84(Position3D posLocal);


}
