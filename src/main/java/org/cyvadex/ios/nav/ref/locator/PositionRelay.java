package org.cyvadex.ios.nav.ref.locator;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.TypedRecord;
import org.app.nav.FixListener;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Position relay
 * Keeps the latest position and forwards updates to an optional delegate
 */
public class PositionRelay implements FixListener {
    public final static Logger logger = Logger.getLogger(PositionRelay.class);
    public Position3D position;
    public FixListener delegate;

    public PositionRelay() {
    }

    public PositionRelay(FixListener delegate) {
        this.delegate = delegate;
    }

    public synchronized Position3D getPosition() {

        return position;
    }

    public synchronized void setPosition(Position3D position) {

        this.position = position;
    }

    /**
     * update positions with registered delegate
     * @param update source record
     * @param position new position
     */
    @Override
    public synchronized void updatePosition(TypedRecord update, Position3D position) {

        this.position = position;
        if (delegate != null) delegate.updatePosition(update, position);

    }




}
