/*
 * Implements SNETDevice without a driver. Every method returns a fixed false, null or 0, so
 * callers see a device that is never ready or running and has no data or configuration.
 */
package org.cyvadex.ios.nav.dev.snet;

import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.AbstractDevice;
import org.cyvadex.ios.common.DeviceListener;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.dev.MeasurementPack;

public class SNETDeviceImplSim extends AbstractDevice implements
        SNETDevice {

    /**
     * A no-argument constructor, unlike SNETDeviceImpl, which requires a name, index and adapter
     * info.
     */
    public SNETDeviceImplSim() {
        super();
    }

    public SNETDeviceImplSim(String name, Integer index, DeviceAdapterInfo adapterInfo) {
        super(name, index, adapterInfo);
    }

    @Override
    public final Data getData() {
        return null;
    }

    public final boolean isReady() {
        return false;
    }

    @Override
    public final boolean accepts(int option) {
        return false;
    }

    public final boolean configure(DeviceConfiguration deviceConfiguration) {
        return false;
    }

    @Override
    public final boolean accepts(DeviceListener listener) {
        return false;
    }

    @Override
    public final MeasurementPack getPack() {
        return null;
    }

    @Override
    public final boolean supports(DeviceListener listener) {
        return false;
    }

    public final boolean isRunning() {
        return false;
    }

    public final DeviceConfiguration getConfiguration() {
        return null;
    }

    public final int getLevel() {
        // Returns 0, which lies inside the -1..5 range that SNETDeviceImpl passes through, not its
        // -1 fallback.
        return 0;
    }

    public final boolean tryShutdown() {
        return false;
    }

}
