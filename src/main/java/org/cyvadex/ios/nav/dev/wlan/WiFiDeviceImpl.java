/*
 * Implements the WiFi device by forwarding each call to a WiFiDriver found through DeviceLoader.
 * Each driver call is keyed by the handle that driver.open returned, which is kept in the
 * inherited timestamp field. Most setters write the value into the WiFiDeviceConfiguration first
 * and then to the driver, so the configuration mirrors what the driver was told. doInitialize must
 * succeed before any forwarding method is used. doShutdown releases the configuration and closes
 * the handle. Integer states from the driver count as true only when they equal 1.
 * applyConfiguration also depends on the static WiFiDriverImpl.counter, which
 * WiFiDeviceChooserWindows sets.
 */
package org.cyvadex.ios.nav.dev.wlan;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.DeviceListener;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.KeyType;
import org.cyvadex.ios.common.dev.AbstractDevice;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.DeviceLoader;
import org.cyvadex.ios.common.dev.WiFiDeviceConfiguration;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.DataKeys;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * {@inheritDoc}
 */
public class WiFiDeviceImpl extends AbstractDevice implements WiFiDevice
{
    public static final Logger logger = Logger.getLogger(WiFiDeviceImpl.class);
    /**
     * This field stays null until doInitialize finds a driver, and every forwarding method
     * dereferences it.
     */
    public WiFiDriver driver;
    public WiFiDeviceConfiguration config = new WiFiDeviceConfiguration();
    
    public WiFiDeviceImpl(String name, Integer id, DeviceAdapterInfo adapterInfo)
    {
        super(name,id,adapterInfo);
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized Data getData()
    {
        // Each call takes one pack from the driver. A null pack means nothing to report and is
        // returned as null, not as an empty WLANData.
        MeasurementPack p = driver.getPack(timestamp);
        if (p == null)
            return null;
        else
        {
            WLANData wd = new WLANData();
            // MAC and RSSI are read as fields of the pack and the channel through a getter. The
            // device's own label and index are added so a consumer can tell which adapter produced
            // the reading.
            wd.setMac(p.MAC);
            wd.setRssi(p.RSSI);
            wd.setChannel(p.getChannel());
            wd.setValue(DataKeys.labelKey(),label);
            wd.setValue(DataKeys.indexKey(),index);
            return wd;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public final synchronized void setCachedIds(long[] value)
    {
        // config is updated before the driver, so if the driver call throws, config already holds
        // the new list.
        config.setCachedIds(value);
        driver.setCachedIds(timestamp,value);
    }
    
    /**
     * {@inheritDoc}
     */
    public final boolean applyConfiguration(DeviceConfiguration dc)
    {
        // Any other configuration type is refused, and neither config nor the driver is touched.
        if (! (dc instanceof WiFiDeviceConfiguration))
            return false;
        else
        {
            // The new configuration is kept even when false is returned below, so the getters and
            // setters work on it from here on.
            config = (WiFiDeviceConfiguration)dc;
            // While the counter is non-zero, the driver is not told and the result is false.
            if (WiFiDriverImpl.counter != 0) 
                return false; 
            return driver.applyConfiguration(timestamp,dc);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public final synchronized void setActive(boolean value)
    {
        config.setActive(value);
        driver.setActive(timestamp,value);
    }
    
    /**
     * {@inheritDoc}
     */
    public final boolean isActive()
    {
        // Only a driver state of exactly 1 counts as true, so 0, -1 or any other code reads as
        // false. isScanning, isReady and accepts(int) follow the same rule.
        return driver.getActiveState(timestamp) == 1;
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized float getSignal()
    {
        return driver.getSignal(timestamp);
    }
    
    /**
     * {@inheritDoc}
     */
    public final synchronized void setNames(String[] value)
    {
        config.setNames(value);
        driver.setNames(timestamp,value);
    }
    
    /**
     * {@inheritDoc}
     */
    public final int getRetryCount()
    {
        return config.getRetryCount();
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isScanning()
    {
        return driver.getScanState(timestamp) == 1;
    }
    
    /**
     * {@inheritDoc}
     */
    public final boolean isReady()
    {
        return driver.getReadyState(timestamp) == 1;
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized void setWeights(float[] value)
    {
        // While scanning is on in config, new weights are dropped and neither config nor the
        // driver changes.
        if (!config.isScanning())
        {
            config.setWeights(value);
            driver.setWeights(timestamp,value);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized void setPollInterval(int value)
    {
        config.setPollInterval(value);
        driver.setPollInterval(timestamp,value);
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized void setScanning(boolean value)
    {
        config.setScanning(value);
        driver.setScanning(timestamp,value);
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized void setSsid(String value)
    {
        config.setSsid(value);
        driver.setSsid(timestamp,value);
    }

    /**
     * {@inheritDoc}
     */
    public final boolean accepts(DeviceListener marker)
    {
        // Attaches the listener to this handle in the driver; supports(DeviceListener) below is
        // the matching detach.
        return driver.attach(timestamp,marker);
    }

    /**
     * {@inheritDoc}
     */
    public final boolean supports(DeviceListener marker)
    {
        return driver.detach(timestamp,marker);
    }

    /**
     * {@inheritDoc}
     */
    public final boolean accepts(int channel)
    {
        return driver.acceptsChannel(timestamp,channel) == 1;
    }

    /**
     * {@inheritDoc}
     */
    public final long getTimestamp()
    {
        // A constant 0 is returned, and the inherited timestamp field, which holds the driver
        // handle, is not exposed.
        return 0L;
    }

    /**
     * {@inheritDoc}
     */
    public final float getScale()
    {
        return config.getScale();
    }

    /**
     * {@inheritDoc}
     */
    public final float getMinSignal()
    {
        return config.getMinSignal();
    }

    /**
     * {@inheritDoc}
     */
    public final Position3D getPosition(long value)
    {
        // No position is computed, so every counter gives null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized void setRetryCount(int value)
    {
        // Values below 1 are raised to 1, so 0 or -3 become 1 before config and the driver see
        // them.
        if (value < 1)
            value = 1;
        config.setRetryCount(value);
        driver.setRetryCount(timestamp,value);
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized boolean handle(Object rawData, byte[] parsedData)
    {
        // Frames are not processed here, and every call reports false.
        return false;        
    }
    
    /**
     * {@inheritDoc}
     */
    public final DeviceConfiguration getDeviceConfiguration()
    {
        return config;
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized long getHandle()
    {
        return driver.getHandle(timestamp);
    }
    
    /**
     * {@inheritDoc}
     */
    public final WiFiDeviceConfiguration getConfiguration()
    {
        return config;
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized void setQueuedIds(long[] value)
    {
        config.setQueuedIds(value);
        driver.setQueuedIds(timestamp,value);
    }
    
    /**
     * {@inheritDoc}
     */
    public final MeasurementPack getPack()
    {
        return driver.getPack(timestamp);
    }

    /**
     * {@inheritDoc}
     */
    public final boolean doInitialize()
    {
        // A null result means no driver is registered for the interface, and initialization fails
        // after logging.
        driver = (WiFiDriver)DeviceLoader.lookup(WiFiDriver.class);
        if (driver == null)
        {
            logger.error(this + strings[1]);
            return false;
        }
        else
        {
            // The handle from open becomes the id for every later driver call; -1 marks a failed
            // open.
            timestamp = driver.open(name,config);
            if (timestamp == -1)
            {
                logger.error(this + strings[1]);
                return false;
            }
            else
            {
                // config is linked back to this device only after a successful open.
                config.attachDevice(this);
                // Only the device with index 0 stores its driver handle in the shared store, as a
                // decimal string typed KeyType.kindB.
                if (index == 0)
                    ConfigManager.store.putTyped(strings[0],
                      String.valueOf(getHandle()),KeyType.kindB);
                return super.doInitialize();
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public final byte[] toBytes(Object rawData)
    {
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    public final void doShutdown()
    {
        // config is released before the driver handle is closed, and the superclass shuts down
        // last.
        config.release();
        driver.close(timestamp);        
        super.doShutdown();
    }

    /**
     * {@inheritDoc}
     */
    public final int getSignalLevel() 
    {
        // Driver codes outside -1..5 collapse to -1, so callers see a level 0..5 or -1. For
        // example, 7 and -4 both become -1.
        int rc = driver.getSignalLevel(timestamp);
        if (rc < -1 || rc > 5)
            rc = -1;
        return rc;
    }
   
//---------------------------------------------------------------------------------------
    
    public static final String[] strings;

    // Декодирование строковых констант.
    static
    {
        // Two passes fill the table. The default branch (i = -1) writes slot 0, then case 0 writes
        // slot 1 and ends the loop.
        String[] oo = new String[2];
        String s = "";
        int i = -1;
        int l = 0;
        decode:
        for (;;)
        {
            char[] cc = s.toCharArray();
            // The key depends on the position modulo 5. A remainder of 0 selects 74, 1 selects 23,
            // 2 selects 73, 3 selects 77 and 4 selects 50.
            for (int i2 = 0, s2 = cc.length; s2 > i2; ++i2)
                cc[i2] = (char)(cc[i2] ^ (((i2 % 5) != 0) ? ((i2 % 5) != 1) ? ((i2 % 5) != 2) ?
                    ((i2 % 5) != 3) ? 50 : 77 : 73 : 23 : 74));
            switch (i)
            {
            case 0:
                oo[l] = new String(cc).intern();
                break decode;
            default:
                oo[l] = new String(cc).intern();
                s = "";
                i = 0;
                l = 1;
                continue;
            }
        }
        strings = oo;
    }
    
}
