package org.app.nav;

import org.cyvadex.ios.common.Module;

public interface ActivatorApi extends Module {

	boolean activateDefault();

	boolean deactivate();
}
