package org.app.nav;

import org.cyvadex.ios.common.DeviceListener;
import org.cyvadex.ios.nav.data.Data;

/** Receives the data samples of a device it listens to. */
public interface DataListener extends DeviceListener {

	void onData(Data data);
}
