package org.cyvadex.ios.nav.model;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.common.startup.AbstractService;

public abstract class AbstractNavigationModel extends AbstractService {
	/**
	 * @return site provided by this model, may be null
	 */
	public abstract Site getSite();
}
