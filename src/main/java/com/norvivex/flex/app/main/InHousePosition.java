/*
 * Holds a snapshot of another Position3D. The constructor copies its coordinates, site name,
 * timestamp and validity flag into public fields, and each getter returns its stored field. Later
 * changes in the source position are therefore not seen, while direct writes to the public fields
 * are.
 */
package com.norvivex.flex.app.main;

import org.cyvadex.ios.nav.api.pos.Position3D;

public class InHousePosition implements Position3D {
    public float mX;
    public float mY;
    public float mZ;
    public String mSiteName;
    public long mTimestamp;
    public boolean mValid;

    public InHousePosition(Position3D position) {
        mX = position.getX();
        mY = position.getY();
        mZ = position.getZ();
        mSiteName = position.getSiteName();
        mTimestamp = position.getTimeStamp();
        mValid = position.isValid();
    }

    @Override
    public String getSiteName() {
        return mSiteName;
    }

    @Override
    public float getX() {
        return mX;
    }

    @Override
    public float getY() {
        return mY;
    }

    @Override
    public float getZ() {
        return mZ;
    }

    @Override
    public long getTimeStamp() {
        return mTimestamp;
    }

    @Override
    public boolean isValid() {
        return mValid;
    }
}
