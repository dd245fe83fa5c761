package org.app.nav;

import org.cyvadex.ios.common.Module;
import org.cyvadex.ios.common.startup.Component;

public interface ActivatorApi extends Module, Component {

	boolean activateDefault();

	boolean deactivate();
}
