package org.app.nav;

import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.nav.data.Data;

/** The latest data of the registered devices, by device name and index, and their listeners (NavDataProvider). */
public interface NavDataService extends Component {

	Data getData(String name, int index);

	boolean register(String name, int index, DataListener client);

	boolean unregister(String name, int index, DataListener client);
}
