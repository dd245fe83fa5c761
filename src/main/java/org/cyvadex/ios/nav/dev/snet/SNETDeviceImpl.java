/*
 * Adapts a driver from DeviceLoader to the SNETDevice contract. doInitialize looks up the driver
 * and opens a session, whose handle is kept in timestamp. The driver-backed methods then pass that
 * handle on each call. Integer driver states become booleans by comparing them with 1, and each
 * reading is tagged with this device's label and index. doInitialize must run first, because
 * driver stays null until then.
 */
package org.cyvadex.ios.nav.dev.snet;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.AbstractDevice;
import org.cyvadex.ios.common.dev.BasicDeviceConfiguration;
import org.cyvadex.ios.common.dev.DeviceLoader;
import org.cyvadex.ios.common.DeviceListener;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.SNETData;
import org.cyvadex.ios.nav.data.DataKeys;
import org.cyvadex.ios.nav.dev.MeasurementPack;

public class SNETDeviceImpl extends AbstractDevice implements SNETDevice {

    public SNETDriver driver;
    public BasicDeviceConfiguration configuration;
    public static final Logger logger = Logger
            .getLogger(SNETDeviceImpl.class);
    public static final String errorSuffix;

    public SNETDeviceImpl(String name, Integer index, DeviceAdapterInfo adapterInfo) {
        super(name, index, adapterInfo);
    }

    @Override
    public final synchronized Data getData() {
        // A null reading is returned as it is, without a label or index.
        SNETData snetData = driver.readData(timestamp);
        if (snetData != null) {
            snetData.setValue(DataKeys.labelKey(), label);
            snetData.setValue(DataKeys.indexKey(), index);
        }
        return snetData;
    }

    public final boolean isReady() {
        return driver.getReadyState(timestamp) == 1;
    }

    @Override
    public final boolean accepts(int option) {
        // Forwards the option to the driver and accepts it only when the driver answers 1.
        return driver.setOption(timestamp, option) == 1;
    }

    public final boolean configure(DeviceConfiguration deviceConfiguration) {
        if (deviceConfiguration instanceof BasicDeviceConfiguration) {
            configuration = (BasicDeviceConfiguration) deviceConfiguration;
        } else {
            return false;
        }
        // The call reaches the driver only while the shared static SNETDriverImpl.state is 0.
        // Otherwise it returns false, even though the configuration field has already been
        // replaced.
        if (SNETDriverImpl.state == 0) {
            return driver.configure(timestamp, configuration);
        }
        return false;
    }

    @Override
    public final boolean accepts(DeviceListener listener) {
        // This overload attaches the listener to the driver session, while supports(listener)
        // below detaches it.
        return driver.attach(timestamp, listener);
    }

    public final DeviceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public final MeasurementPack getPack() {
        // Always returns null; no pack is built from driver data.
        return null;
    }

    @Override
    public final boolean supports(DeviceListener listener) {
        return driver.detach(timestamp, listener);
    }

    public final boolean isRunning() {
        return driver.getRunState(timestamp) == 1;
    }

    public final int getLevel() {
        int level = driver.getLevel(timestamp);
        // Driver levels outside -1..5 collapse to -1. For example, 7 or -3 give -1, while 3 comes
        // back unchanged.
        if (level < -1 || level > 5) {
            return -1;
        }
        return level;
    }

    @Override
    public final boolean doInitialize() {
        // If the lookup yields null, the device logs an error and fails before open is ever
        // called.
        driver = (SNETDriver) DeviceLoader
                .lookup(SNETDriver.class);
        if (driver == null) {
            logger.error(this + errorSuffix);
            return false;
        }

        System.out.println(name);
        configuration = new BasicDeviceConfiguration();
        // open returns the session handle that all later driver calls use; -1 means the open
        // failed.
        timestamp = driver.open(name, configuration);
        if (timestamp == -1) {
            logger.error(this + errorSuffix);
            return false;
        }
        // Base initialization runs only after the driver was found and opened.
        return super.doInitialize();
    }

    public final boolean tryShutdown() {
        // Reports whether the driver link state is 1; the method does not stop anything itself.
        return driver.getLinkState(timestamp) == 1;
    }

    // decodes the XOR-encoded error message suffix
    static {
        char[] data = ""
                .toCharArray();
        int i = 0;
        for (int len = data.length; len > i; ++i) {
            char ch = data[i];
            int preXor = 1;
            switch (i % 5) {
                case 0:
                    preXor = 124;
                    break;
                case 1:
                    preXor = 88;
                    break;

                case 2:
                    preXor = 93;
                    break;

                case 3:
                    preXor = 96;
                    break;

                default:
                    break;
            }
            data[i] = (char) (ch ^ preXor);
        }
        // The interned result is assigned once when the class loads. Both error logs in
        // doInitialize append it after this device's string form.
        errorSuffix = new String(data).intern();
    }
}
