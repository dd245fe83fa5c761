/*
 * Driver calls used by SNETDeviceImpl. Each takes the handle that open returned, and the device
 * treats the int states as true only when they equal 1.
 */
package org.cyvadex.ios.nav.dev.snet;

import org.cyvadex.ios.common.dev.BasicDeviceConfiguration;
import org.cyvadex.ios.common.dev.DeviceDriver;
import org.cyvadex.ios.nav.data.SNETData;

public interface SNETDriver extends DeviceDriver {

    public int getReadyState(long timestamp);

    public boolean configure(long timestamp, BasicDeviceConfiguration configuration);

    public SNETData readData(long timestamp);

    public int setOption(long timestamp, int option);

    public BasicDeviceConfiguration getConfiguration(long timestamp);

    public int getRunState(long timestamp);

    public int getLevel(long timestamp);

    int getLinkState(long timestamp);

}
