package org.app.nav;

import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.nav.data.Data;

/** Hands out the data of the devices by their name and index, and adds listeners of their data. */
public interface DataSource extends Component {

	/** @return the current data of the device, or null */
	Data fetch(String name, int index);

	boolean register(String name, int index, DataListener listener);

	boolean unregister(String name, int index, DataListener listener);
}
