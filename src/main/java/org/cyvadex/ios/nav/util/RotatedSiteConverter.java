/*
 * Converts between WGS84 and a local frame whose origin is the site's UTM position and whose x
 * axis points toward the site's reference position. The constructor fixes the zone and builds a
 * LocalFrame once; toLocal and toWgs84 then only apply it, so every converted point must share
 * that one UTM zone.
 */
package org.cyvadex.ios.nav.util;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

public class RotatedSiteConverter implements SiteConverter
{
  public Site site;
  public int zone;
  public LocalFrame transform;

  public RotatedSiteConverter(Site site)
  {
    this.site = site;
    PositionWGS84 posWgs84 = site.getWgs84();
    PositionWGS84 refWgs84 = site.getWgs84Reference();
    UtmPoint posUtm = posWgs84.toUtm();
    UtmPoint refUtm = refWgs84.toUtm();
    zone = posUtm.getZone();
    if (refUtm.getZone() != zone) throw new IllegalArgumentException();
    // The angle is the direction from the site to the reference: a reference 100 units due north
    // gives delta (0,100) and angle π/2, so a point 50 north of the site becomes local (50,0).
    UtmPoint delta = subtractPoints(refUtm, posUtm);
    double angle = Math.atan2(delta.getNorthing(), delta.getEasting());
    boolean flip = ToggledSiteConverter.flip;
    // When the static flag on ToggledSiteConverter is set, that angle is replaced by angleTo's
    // result, scaled from degrees to radians, so 90 gives π/2.
    if (flip)
    {
      Site siteFalse = new Site();
      siteFalse.setWgs84(posWgs84);
      double bearingDeg = site.angleTo(siteFalse);
      angle = bearingDeg / 360 * 2 * Math.PI;

    }
    transform = new LocalFrame(angle, posUtm.getEasting(), posUtm.getNorthing());

  }

  public static UtmPoint subtractPoints(UtmPoint left, UtmPoint right) {
    return new UtmPoint(left.getEasting() - right.getEasting(),
            left.getNorthing() - right.getNorthing());
  }

  @Override
  public Site getSite()
  {
    return site;
  }



  @Override
  public Position3D toLocal(PositionWGS84 posWGS84)
  {
    UtmPoint posUtm = posWGS84.toUtm();
    if (posUtm.getZone() != zone) throw new IllegalArgumentException();


    double local[] = transform.toLocal(posUtm.getEasting(), posUtm.getNorthing());
    return new Position3D((float)local[0], (float)local[1], posWGS84.z, site);
  }

  @Override
  public PositionWGS84 toWgs84(Position3D posLocal)
  {
    if (posLocal.getSite() != site) throw new IllegalArgumentException();
    double global[] = transform.toGlobal(posLocal.x, posLocal.y);
    UtmPoint posUtm = new UtmPoint(global[0], global[1]);
    posUtm.setZone(zone);
    // A non-null band is needed, because UtmProjection.toLatLon returns null when the band is
    // null.
    posUtm.setBand("");
    LatLon posLatLon = UtmProjection.toLatLon(posUtm);
    PositionWGS84 ret = new PositionWGS84((float)posLatLon.getLatitude(), (float)posLatLon.getLongitude(), posLocal.getAltitude());
    ret.isValid = true;
    return ret;
  }
}
