/*
 * Second platform variant of the system monitoring driver, with the same empty behaviour in every
 * method. The handle from open is 0, getAdapterInfos gives null, and check and isAvailable answer
 * false. Because of that, the service never appears available to code that forwards through it.
 */
package org.cyvadex.ios.nav.dev.system;

import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;

/**
 * {@inheritDoc}
 */
public class SystemDriverImplJNI extends SystemDriverImpl
{
    
    /**
     * {@inheritDoc}
     */
    public void refresh()
    {
    }
    
    /**
     * {@inheritDoc}
     */
    public void configure(int send, int ctrl, int ratio, int idle, int delay, int reset)
    {       
    }

    /**
     * {@inheritDoc}
     */
    public long open(String name, DeviceConfiguration configuration)
    {
        // Hands back 0 as the handle for any name or configuration, and no resource is acquired.
        return 0;
    }
    
    /**
     * {@inheritDoc}
     */
    public DeviceAdapterInfo[] getAdapterInfos()
    {
        // No adapter list is produced, so a caller iterating the result must handle null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean check(int send, int ctrl, int ratio, int idle, int delay, int reset)
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void close(long handle)
    {   
    }

    /**
     * {@inheritDoc}
     */
    public void stop()
    {   
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAvailable()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void update(int send, int ctrl, int ratio, int idle, int delay, int reset)
    {
    }
}
