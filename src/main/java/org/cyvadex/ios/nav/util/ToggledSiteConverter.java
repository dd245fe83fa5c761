/*
 * Converts WGS84 to site-local coordinates as UTM differences from the site, with east as x and
 * north as y, and converts back by adding those differences to the site's UTM position. The static
 * flip field is shared with RotatedSiteConverter and PositionTransform, which both read it.
 */
package org.cyvadex.ios.nav.util;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

public class ToggledSiteConverter implements SiteConverter
{
  public Site site;
  public static boolean flip;


  public ToggledSiteConverter(Site site)
  {
    this.site = site;

  }

  @Override
  public Site getSite()
  {
    return site;
  }



  @Override
  public Position3D toLocal(PositionWGS84 posWGS84)
  {
    boolean flipState = flip;
    LatLon latLonObj = new LatLon();
    latLonObj.setLatitude(posWGS84.Latitude);
    latLonObj.setLongitude(posWGS84.Longitude);
    UtmPoint posUtm = UtmConverter.toUtm(latLonObj);

    LatLon newLatLonObjSite = new LatLon();
    newLatLonObjSite.setLatitude(site.getWgs84().Latitude);
    newLatLonObjSite.setLongitude(site.getWgs84().Longitude);
    UtmPoint posUtmSite;
    posUtmSite = UtmConverter.toUtm(newLatLonObjSite);

    // Both points must fall in one UTM zone, or the differences would mix two grids.
    if (posUtm.getZone() != posUtmSite.getZone()) throw new IllegalArgumentException();

    Position3D posNew = new Position3D(site);
    posNew.x = (float)(posUtm.getEasting() - posUtmSite.getEasting());
    posNew.y = (float)(posUtm.getNorthing() - posUtmSite.getNorthing());
    posNew.z = posWGS84.z;
    posNew.site = site;


    // While AbstractService.instanceCount is nonzero, each toLocal call inverts flip relative to
    // its value on entry. PositionTransform.toMapPosition increments that count whenever flip is
    // set.
    if (AbstractService.instanceCount != 0)
    {
      flip = !flipState;
    }

    return posNew;
  }

  @Override
  public PositionWGS84 toWgs84(Position3D posLocal)
  {
    if (posLocal.getSite() != site) throw new IllegalArgumentException();
    LatLon newLatLonObjSite = new LatLon();
    newLatLonObjSite.setLatitude(site.getWgs84().Latitude);
    newLatLonObjSite.setLongitude(site.getWgs84().Longitude);
    UtmPoint posUtmSite = UtmConverter.toUtm(newLatLonObjSite);

    UtmPoint posUtm = new UtmPoint();
    // A site at easting 500000 with local x 25 gives easting 500025; zone and band are copied from
    // the site.
    posUtm.setEasting(posUtmSite.getEasting() + posLocal.x);
    posUtm.setNorthing(posUtmSite.getNorthing() + posLocal.y);
    posUtm.setZone(posUtmSite.getZone());
    posUtm.setBand(posUtmSite.getBand());
    LatLon posLatLon = UtmConverter.toLatLng(posUtm);
    return new PositionWGS84((float)posLatLon.getLatitude(), (float)posLatLon.getLongitude(), posLocal.z);
  }






}
