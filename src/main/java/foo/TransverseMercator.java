/*
 * Projects longitude and latitude in radians to transverse Mercator coordinates and back. It uses
 * a closed form for a sphere and a series expansion for an ellipsoid. setup derives m0, ep2 and
 * the meridian coefficients en, which forward and inverse then read, so setup must run after any
 * change to scale, origin or ellipsoid; the constructor and setZone both do this. When Config.flag
 * is set, the spherical branches continue into the ellipsoidal series, which overwrites their
 * result.
 */
package foo;

import org.cyvadex.ios.gui.Point2;

public class TransverseMercator
    extends Projection
{

    public static final String[] labels;
    /**
     * Meridian distance coefficients, filled only on the ellipsoidal path of setup, so they can
     * stay null on a sphere.
     */
    public double[] en;
    /**
     * Ellipsoidal: the meridian distance to the latitude of origin, subtracted from northings.
     * Spherical: half the scale factor.
     */
    public double m0;
    /**
     * Ellipsoidal: the second eccentricity squared. Spherical: the scale factor itself.
     */
    public double ep2;

    public TransverseMercator()
    {
        setup();
    }

    @Override
    public Point2 forward(double lon, double lat, Point2 pt)
    {
        boolean flag = Config.flag;
        double tanLat;
        if(spherical)
        {
            double cosLat = Math.cos(lat);
            double b = Math.sin(lon) * cosLat;
            // A b of ±1 means a point on the equator 90 degrees from the central meridian, where x
            // goes to infinity, so such points are rejected.
            if(Math.abs(Math.abs(b) - 1.0D) <= 1E-010D)
                throw new ProjectionException(labels[1]);
            // With m0 equal to k0/2, this is k0 times atanh(b).
            pt.setX(m0 * Math.log((b + 1.0D) / (1.0D - b)));
            pt.setY(cosLat * Math.cos(lon) / Math.sqrt(1.0D - b * b));
            double abs = Math.abs(pt.getY());
            // Rounding can push the cosine just past 1; an overshoot within 1e-10 is treated as an
            // angle of 0, and anything larger is an error.
            if(abs >= 1.0D)
            {
                if(abs - 1.0D > 1E-010D)
                    throw new ProjectionException(labels[1]);
                pt.setY(0.0D);
                if(flag)
                    pt.setY(MathUtil.acos(pt.getY()));
            } else
            {
                pt.setY(MathUtil.acos(pt.getY()));
            }
            tanLat = 0.0D;
            // acos returns only non-negative angles, so the sign of the latitude is restored here.
            if(lat < 0.0D)
                pt.setY(-pt.getY());
            // On a sphere ep2 is k0, so this scales the distance from the latitude of origin.
            pt.setY(ep2 * (pt.getY() - latitudeOfOrigin));
            if(!flag)
                return pt;
        } else
        {
            tanLat = 0.0D;
        }
        // Ellipsoidal series expansion
        double sinLat = Math.sin(lat);
        double cosLat = Math.cos(lat);
        // Near the poles tanLat stays 0 instead of dividing by a vanishing cosine.
        if(Math.abs(cosLat) > 1E-010D)
            tanLat = sinLat / cosLat;
        double t = tanLat * tanLat;
        double al = cosLat * lon;
        double als = al * al;
        double n = al / Math.sqrt(1.0D - eccentricitySquared * sinLat * sinLat);
        double c = ep2 * cosLat * cosLat;
        // The constants are 1/6, 1/20 and 1/42. For example, at lon 0 al is 0, so x is 0.
        pt.setX(scaleFactor * n * (0.16666666666666666D * als * (1.0D - t + c + 0.05D * als * ((t - 18.0D) * t + 5.0D
                + (14.0D - t * 58.0D) * c + 0.023809523809523808D * als * (((179.0D - t) * t - 479.0D) * t + 61.0D)))
                + 1.0D));
        // The constants are 1/12, 1/30 and 1/56. At lon 0 and lat equal to the latitude of origin,
        // the meridian length equals m0 and the series term is 0, so y is 0.
        pt.setY(scaleFactor * (MathUtil.meridianLength(lat, sinLat, cosLat, en) - m0 + sinLat * n * lon * 0.5D * (0.08333333333333333D * als * (5.0D - t
                + (4.0D * c + 9.0D) * c + 0.03333333333333333D * als * ((t - 58.0D) * t + 61.0D
                + c * (270.0D - 330.0D * t) + als * 0.017857142857142856D * (t * ((543.0D - t) * t - 3111.0D) + 1385.0D)))
                + 1.0D)));
        return pt;
    }

    public void setZone(int zone_)
    {
        // Zones are 6 degrees wide, starting at -180. Zone 1 gives d 0 and a central meridian of
        // π/60 − π, which is -177 degrees; zone 31 gives +3 degrees.
        double d = zone_ - 1;
        centralMeridian = (d + 0.5D) * 3.1415926535897931D / 30D - 3.1415926535897931D;
        latitudeOfOrigin = 0.0D;
        // Applies the standard UTM parameters, then setup recomputes m0, ep2 and en from them.
        scaleFactor = 0.99960000000000004D;
        falseEasting = 500000D;
        setup();
    }

    @Override
    public Point2 inverse(double easting, double northing, Point2 pt)
    {
        boolean flag = Config.flag;
        if(spherical)
        {
            double k0 = scaleFactor;
            // Removes the scaling and the latitude of origin, then inverts the spherical formulas
            // directly.
            double d = northing / k0 + latitudeOfOrigin;
            double e = easting / k0;
            pt.setY(Math.asin(Math.sin(d) / Math.cosh(e)));
            pt.setX(Math.atan2(Math.sinh(e), Math.cos(d)));
            if(!flag)
                return pt;
        }
        // Footpoint latitude: the latitude whose meridian distance equals m0 plus the unscaled
        // northing.
        pt.setY(MathUtil.inverseMeridianLength(m0 + northing / scaleFactor, eccentricitySquared, en));
        double abs = Math.abs(northing);
        double halfPi = 1.5707963267948966D;
        double tanPhi = 0.0D;
        if(abs >= 1.5707963267948966D)
        {
            // Sets the latitude to the pole with the same sign as northing and the longitude to 0.
            pt.setY(northing < 0.0D ? -1.5707963267948966D : halfPi);
            pt.setX(0.0D);
            if(!flag)
                return pt;
        }
        // Ellipsoidal series expansion
        double sinPhi = Math.sin(pt.getY());
        double cosPhi = Math.cos(pt.getY());
        if(Math.abs(cosPhi) > 1E-010D)
            tanPhi = sinPhi / cosPhi;
        double c = ep2 * cosPhi * cosPhi;
        double con = 1.0D - eccentricitySquared * sinPhi * sinPhi;
        // Easting divided by the scale factor and by the prime-vertical radius, in units of the
        // semi-major axis.
        double dist = Math.sqrt(con) * easting / scaleFactor;
        double t = tanPhi * tanPhi;
        double ds = dist * dist;
        // Corrects the footpoint latitude with a series in dist, using the constants 1/12, 1/30
        // and 1/56. With easting 0, dist is 0 and the footpoint latitude is kept.
        pt.setY(pt.getY() - con * tanPhi * ds / (1.0D - eccentricitySquared) * 0.5D * (1.0D - 0.08333333333333333D * ds * ((3.0D - 9.0D * c) * t + 5.0D
                + (1.0D - 4.0D * c) * c - 0.03333333333333333D * ds * ((90.0D - 252.0D * c + 45.0D * t) * t + 61.0D
                + 46.0D * c - 0.017857142857142856D * ds * (((1574.0D * t + 4095.0D) * t + 3633.0D) * t + 1385.0D)))));
        // Longitude relative to the central meridian, divided by cosPhi, using the constants 1/6,
        // 1/20 and 1/42.
        pt.setX(dist * (1.0D - 0.16666666666666666D * ds * (2.0D * t + 1.0D + c - 0.05D * ds * ((24.0D * t + 28.0D + 8.0D * c)
                * t + 5.0D + c * 6.0D - ds * 0.023809523809523808D * (t * ((720.0D * t + 1320.0D) * t + 662.0D) + 61.0D))))
                / cosPhi);
        return pt;
    }

    @Override
    public Object clone()
    {
        TransverseMercator transversemercator = (TransverseMercator)super.clone();
        // Gives the clone its own coefficient array instead of sharing this one; en can be null
        // after spherical setup.
        if(en != null)
            transversemercator.en = (double[])en.clone();
        return transversemercator;
    }

    @Override
    public void setup()
    {
        // Base setup runs before the spherical flag, scale factor and eccentricity are read below.
        super.setup();
        if(spherical)
        {
            // On a sphere, ep2 and m0 just store k0 and k0/2 for forward to use.
            ep2 = scaleFactor;
            m0 = ep2 * 0.5D;
            if(!Config.flag)
                return;
        }
        en = MathUtil.meridianCoefficients(eccentricitySquared);
        m0 = MathUtil.meridianLength(latitudeOfOrigin, Math.sin(latitudeOfOrigin), Math.cos(latitudeOfOrigin), en);
        // For example, with e² 0.00669438, ep2 is 0.00669438 / 0.99330562, about 0.0067395.
        ep2 = eccentricitySquared / (1.0D - eccentricitySquared);
    }

    @Override
    public String toString()
    {
        return TransverseMercator.labels[0];
    }

    // Decodes the label strings
    static 
    {
        // The loop runs twice: first with k 0 to fill labels[0], then with i 0 and k 1 to fill
        // labels[1] before the break. Each char is XORed with a key chosen by its index modulo 5.
        String as[] = new String[2];
        String s = "";
        int i = -1;
        int k = 0;
        while(true)
        {
            char ac[] = s.toCharArray();
            for(int j = 0; j < ac.length; j++)
            {
                int key;
                switch(j % 5)
                {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 49;
                    break;
                }
                ac[j] = (char)(ac[j] ^ key);
            }
            as[k] = (new String(ac)).intern();
            if(i == 0)
                break;
            s = "";
            i = 0;
            k = 1;
        }
        labels = as;
    }
}
