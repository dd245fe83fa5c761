package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Any class which implements the LocatorSource interface is generating data that could be used for creating an approximation of the device's position.
 */
public interface LocatorSource {

    /**
     * Allows other components to get data about the state of the source.
     * For every key there is a string name that should be used to retrieve a variable of appropriate value.
     *
     * @param key The name of the requested value.
     * @return the value stored for the key.
     */
    Object getSetting(String key);

    /**
     * Provides a more direct way to access the last Position3D object without extracting it from getSetting.
     *
     * @return the last processed Position3D object or subclass thereof.
     */
    <T extends Position3D> T getLastPosition();

    /**
     * Adds a LocatorListener to receive event updates.
     *
     * @param listener The listener that contains the update call.
     */
    void addListener(LocatorListener listener);


    /**
     * Removes a LocatorListener.
     *
     * @param listener The listener to remove.
     */
    void removeListener(LocatorListener listener);

    /**
     * Called by the controlling process to make initialization work.
     */
    public void init();

    /**
     * Called by the controlling application to push more data to the Locator.
     */
    public void process(LocatorEvent event);

    /**
     * Called by the controlling process to close the source.
     */
    public void close();
}
