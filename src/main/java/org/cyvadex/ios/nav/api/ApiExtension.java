package org.cyvadex.ios.nav.api;

import java.util.List;

import org.cyvadex.ios.common.api.ApplicationContract;
import org.cyvadex.ios.common.api.ApplicationInfo;
import org.cyvadex.ios.info.Info;
import org.cyvadex.ios.info.InfoManager;

/** The API's description of the library itself: the name and version of its build information (InfoManager). */
public class ApiExtension extends ApplicationInfo implements ApplicationContract {

	public ApiExtension() {
		this(InfoManager.getInfo());
	}

	private ApiExtension(List<Info> info) {
		super(info.isEmpty() ? ApiExtension.class.getName() : info.get(0).getName(),
				info.isEmpty() ? "" : info.get(0).getVersion());
	}
}
