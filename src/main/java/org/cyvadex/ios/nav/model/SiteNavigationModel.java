/*
 * Holds one site fixed at construction and returns it from getSite; NavigationModel builds one for
 * its default site.
 */
package org.cyvadex.ios.nav.model;

import org.cyvadex.ios.nav.model.location.Site;

/**
 * model holding one given site
 */
public class SiteNavigationModel extends AbstractNavigationModel {
	public final NavigationModel	navigationModel;
	public final Site	site;

	public SiteNavigationModel(final NavigationModel navigationModel, final Site site) {
		super();
		this.navigationModel = navigationModel;
		this.site = site;
	}

	@Override
	public Site getSite() {
		return site;
	}
}
