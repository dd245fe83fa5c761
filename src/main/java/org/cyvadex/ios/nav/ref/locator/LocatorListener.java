package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.Position3D;

/**
 * This defines functionality to be called by objects wanting to be notified when a location event is caused by another object.
 */
public interface LocatorListener {

    /**
     * Called when an event has arrived; implementations adjust the weights of the sample collection.
     *
     * @param posArray A weighted collection of sample points to adjust.
     * @param source   The object that generated the event.
     */
    void onPosition(SampleCollection<? extends Position3D> posArray, LocatorEvent source);
}
