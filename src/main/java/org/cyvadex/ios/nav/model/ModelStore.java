/*
 * Component interface for loading and saving sites and their content, with each operation
 * returning a boolean, plus getSite to obtain a Site.
 */
package org.cyvadex.ios.nav.model;

import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.nav.model.content.ContentKey;
import org.cyvadex.ios.nav.model.location.Site;

public interface ModelStore extends Component {

    Site getSite();

    boolean loadContent(String siteName, String contentName);

    boolean saveSite(Site site);

    boolean saveContent(Site site, ContentKey key);

    boolean loadSite(String siteName);
}
