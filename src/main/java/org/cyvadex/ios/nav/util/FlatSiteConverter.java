package org.cyvadex.ios.nav.util;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

public class FlatSiteConverter implements SiteConverter {

    public Site site;

    public FlatSiteConverter(Site site) {
        this.site = site;
    }

    @Override
    public Site getSite() {
        return this.site;
    }

    @Override
    public Position3D toLocal(PositionWGS84 posWGS84) {
        LatLon latLonObj = new LatLon();
        latLonObj.setLatitude(posWGS84.Latitude);
        latLonObj.setLongitude(posWGS84.Longitude);
        // Convert this WGS84 position to UTM
        UtmPoint posUtm = UtmProjection.toUtm(latLonObj);

        // Get the UTM of the Site
        LatLon newLatLonObjSite = new LatLon();
        newLatLonObjSite.setLatitude(site.getWgs84().Latitude);
        newLatLonObjSite.setLongitude(site.getWgs84().Longitude);
        UtmPoint posUtmSite;
        posUtmSite = UtmProjection.toUtm(newLatLonObjSite);

        // If the zones do not match, we cannot convert locations
        if (posUtm.getZone() != posUtmSite.getZone())
            throw new IllegalArgumentException();

        // Subtract the Site UTM location from this one to get local coordinates
        Position3D posNew = new Position3D(site);
        posNew.x = (float) (posUtm.getEasting() - posUtmSite.getEasting());
        posNew.y = (float) (posUtm.getNorthing() - posUtmSite.getNorthing());
        posNew.z = posWGS84.z;
        posNew.site = site;

        return posNew;
    }

    @Override
    public PositionWGS84 toWgs84(Position3D posLocal) {
        if (posLocal.getSite() != site)
            throw new IllegalArgumentException();

        // Get the UTM for the site
        LatLon newLatLonObjSite = new LatLon();
        newLatLonObjSite.setLatitude(site.getWgs84().Latitude);
        newLatLonObjSite.setLongitude(site.getWgs84().Longitude);
        UtmPoint posUtmSite = UtmProjection.toUtm(newLatLonObjSite);

        // Add the site location back to the UTM local position
        UtmPoint posUtm = new UtmPoint();
        posUtm.setEasting(posUtmSite.getEasting() + posLocal.x);
        posUtm.setNorthing(posUtmSite.getNorthing() + posLocal.y);
        posUtm.setZone(posUtmSite.getZone());
        posUtm.setBand(posUtmSite.getBand());

        // This converts the UTM to a LatLon
        LatLon posLatLon = UtmProjection.toLatLon(posUtm);

        // Return a WGS84 position
        PositionWGS84 retPos = new PositionWGS84((float) posLatLon.getLatitude(),
                (float) posLatLon.getLongitude(), posLocal.z);

        return retPos;
    }
}
