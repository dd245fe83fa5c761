/*
 * Holds a position as latitude and longitude in integer microdegrees plus a millisecond timestamp,
 * and exposes it to osmdroid through IGeoPoint both as the raw E6 integers and as degrees scaled
 * by 1E-6. The two-argument constructor stamps the point with the current time.
 */
package com.norvivex.flex.service.model;

import java.util.Date;

import org.osmdroid.api.IGeoPoint;

public class GeoPoint implements IGeoPoint
{
    public int mLat; //1E-6 degrees
    public int mLon; //1E-6 degrees
    public long timestamp;

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public GeoPoint(final int aLat, final int aLon,long timestamp)
    {
        mLat = aLat;
        mLon = aLon;
        this.timestamp = timestamp;
    }

    public GeoPoint(final int aLat, final int aLon)
    {
        this(aLat, aLon,new Date().getTime());
    }

    public String toString()
    {
        return ((double)mLat * 1E-6 + ", " + (double)mLon * 1E-6);
    }

    /**
     * Cuts each coordinate to five decimals by truncating toward zero rather than rounding. For
     * example, mLat 52123456 gives 52.123456 * 100000 = 5212345.6, which is cast to 5212345 and
     * then divided back to 52.12345.
     */
    public String toUIString()
    {
        double precition = 100000.0;
        return ""+(double)((int)((double)mLat * 1E-6 * precition))/precition + ","+(double)((int)((double)mLon * 1E-6 * precition))/precition;
    }

    public int getLat() {
        return mLat;
    }
    public int getLon() {
        return mLon;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getLatitudeE6()
    {
        return mLat;
    }

    @Override
    public int getLongitudeE6()
    {
        return mLon;
    }

    @Override
    public double getLatitude()
    {
        return (double) mLat * 1E-6;
    }

    @Override
    public double getLongitude()
    {
        return (double) mLon * 1E-6;
    }
}
