package org.cyvadex.ios.nav.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.content.ContentKey;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ConfigStore;
import org.cyvadex.ios.common.util.io.FileUtil;

/**
 * root model
 * -sites loaded and registered at startup
 * -shared sites and their content persisted at shutdown
 */
public class NavigationModel extends AbstractNavigationModel {
    public Logger logger = Logger.getLogger(NavigationModel.class);
    public final ModelStore store = ModelFactory.getDefaultModel();

    
    public NavigationModel() {
		super();
	}

	/**
	 * Load the persisted sites found in the site folder
	 * 
	 * @return true when every site file was loaded
	 */
	private boolean loadSites(final String dirpath, final List<String> sitenames) {
		boolean result = true;
		List<String> list = FileUtil.listFileNames(dirpath, strings[13], 0);
		if (list != null) {// might not have any location subfolders
			for (final String filename : list) {
				final String name = filename.substring(0, filename.lastIndexOf('.'));
				sitenames.add(name);
				result &= store.loadSite(name);
			}
		}
		return result;
	}

	/**
	 * Load the persisted content of the given sites
	 * 
	 * @param fpath path to site folder
	 * @param site default site, limits which content files are read
	 * @param sitenames site names whose content files are read
	 * @return true when all content files were read
	 */
	private boolean loadSiteEntries(final String fpath, final Site site, final List<String> sitenames) {
		boolean result = true;
		for (final String filename : filterNames(fpath, sitenames)) {
			final String name = filename.substring(0, filename.lastIndexOf('.'));// drop the file extension
			final int ix = name.indexOf(strings[9]);
			if (ix != -1 && (site == null || name.indexOf(strings[8]) == -1)) {
				final String site_name = name.substring(0, ix);
				final String location_name = name.substring(Math.min(ix + 2, name.length()));
				result &= store.loadContent(site_name, location_name);
			}
		}
		return result;
	}

	/**
	 * filter persisted filenames by name prefixes
	 * @param fpath path to location folders
	 * @param filters site names a filename has to begin with
	 * @return matching filenames
	 */
	private List<String> filterNames(final String fpath, final List<String> filters) {
		final List<String> result = new ArrayList<String>();
		for (final String filename : FileUtil.listFileNames(fpath, strings[7], 0)) {
			for (final String filter : filters) {
				if (filename.startsWith(filter)) {
					result.add(filename);
					break;
				}
			}
		}
		return result;
	}
	
	/**
     * load the site from the configured model class
     * 
	 * @return true when the configured model was ready
     */
	private boolean loadConfiguredModel() {
		final ConfigStore store = ConfigManager.store;
		final String site_maker = store.getOrDefault(strings[4], strings[3]);
		AbstractNavigationModel model = null;
		try {
			model = Class.forName(site_maker).asSubclass(AbstractNavigationModel.class).newInstance();
		} catch (final ClassNotFoundException e) {
			logger.error(new StringBuilder(strings[2]).append(site_maker).append(strings[6]).toString(), e);
		} catch (final InstantiationException e) {
			logger.error(new StringBuilder(strings[2]).append(site_maker).append(strings[5]).toString(), e);
		} catch (final IllegalAccessException e) {
			logger.error(new StringBuilder(strings[0]).append(site_maker).append(strings[1]).toString(), e);
		}
		boolean result = false;
		if (model != null) {
			result = model.isOk();
			if(result) {
				ModelGlobals.rootLocation.add((Location) model.getSite());
			}
		}
		return result;
	}
	
	/**
	 * @return site held by the model store
	 */
	@Override
	public Site getSite() {
		return store.getSite();
	}

	/**
	 * @return default site; none is defined here
	 */
	public Site getDefaultSite() {
		return null;
	}

	@Override
	public boolean doInitialize() {
		final boolean b = ModelGlobals.initialized;
		if(!store.isOk()) {
			return false;
		}

		ModelGlobals.registerContentKeys();

		final String sitePath = ConfigManager.store.getProperty(strings[12]);
		String fpath = null;
		if(sitePath != null && !b) {
			fpath = new StringBuilder(String.valueOf(ConfigManager.store.getProperty(strings[10])))
					.append(sitePath)
					.append(File.separator)
					.toString();
		}
		else {
			// default location root folder name
			fpath = new StringBuilder(String.valueOf(ConfigManager.store.getProperty(strings[10])))
					.append(strings[11])
					.append(File.separator)
					.toString();
		}

		final Site site = getDefaultSite();
		final List<String> sitenames = new ArrayList<String>();
		boolean result = false;
		if(site != null) {// select default site
			sitenames.add(site.shortLocationName);
			final SiteNavigationModel smm = new SiteNavigationModel(this, site);
			if(smm.isOk() && ModelGlobals.rootLocation != null || b) {
				ModelGlobals.rootLocation.add((Location) smm.getSite());
				result = true;
			}
		}
		// load site names from filesystem
		if(!result) {
			result = loadSites(fpath, sitenames);
		}
		if(!result) {
			result = loadConfiguredModel();
		}
		if(result) {// attempt to read all sites
			result = loadSiteEntries(fpath, site, sitenames);
		}
		return result;
	}

	@Override
	public void doShutdown() {
		final ModelStore store = ModelFactory.getDefaultModel();
		final ContentKey[] keys = ModelGlobals.contentStore.getKeys();
		boolean result = true;
		for(final Entity base_entity : ModelGlobals.rootLocation.getEntities()) {// site entities
			final Site site = (Site)base_entity;
			if(site.shared) {
				result &= store.saveSite(site);
				for(int ix = 0; keys.length > ix && result; ix++) {
					if(keys[ix].isActive()) {
						result &= store.saveContent(site, keys[ix]);
					}
				}
			}
			if(!result) {// stop persisting after the first failure
				break;
			}
		}
		ModelGlobals.rootLocation.reset();
		ModelGlobals.clearContentKeys();
	}

	public static final String[] strings;
	static {
		final String[] buildArray = new String[14];
		String runningString = "";
		int runningMode = -1;
		int buildArrayIndex = 0;
		while (true) {
			final char[] runningArray = runningString.toCharArray();
			for (int stringIndex = 0; stringIndex < runningArray.length; stringIndex++) {
				final char runningXor = (char) (runningArray[stringIndex] ^ ((stringIndex % 5) == 0 ? 75
						: ((stringIndex % 5) == 1 ? 41 : ((stringIndex % 5) == 2 ? 120
								: ((stringIndex % 5) == 3 ? 32 : 123)))));
				runningArray[stringIndex] = runningXor;
			}
			buildArray[buildArrayIndex] = new String(runningArray).intern();
			switch (runningMode) {
				case -1:
					runningMode = 0;
					buildArrayIndex = 1;
					runningString = "";
					break;
				case 0:
					runningMode = 1;
					buildArrayIndex = 2;
					runningString = "";
					break;
				case 1:
					runningMode = 2;
					buildArrayIndex = 3;
					runningString = "";
					break;
				case 2:
					runningMode = 3;
					buildArrayIndex = 4;
					runningString = "";
					break;
				case 3:
					runningMode = 4;
					buildArrayIndex = 5;
					runningString = "";
					break;
				case 4:
					runningMode = 5;
					buildArrayIndex = 6;
					runningString = "";
					break;
				case 5:
					runningMode = 6;
					buildArrayIndex = 7;
					runningString = "";
					break;
				case 6:
					runningMode = 7;
					buildArrayIndex = 8;
					runningString = "";
					break;
				case 7:
					runningMode = 8;
					buildArrayIndex = 9;
					runningString = "";
					break;
				case 8:
					runningMode = 9;
					buildArrayIndex = 10;
					runningString = "";
					break;
				case 9:
					runningMode = 10;
					buildArrayIndex = 11;
					runningString = "";
					break;
				case 10:
					runningMode = 11;
					buildArrayIndex = 12;
					runningString = "";
					break;
				case 11:
					runningMode = 12;
					buildArrayIndex = 13;
					runningString = "";
					break;
				case 12:
					runningMode = 20;
					break;
			}
			if (runningMode == 20)
				break;
		}
		strings = buildArray;
	}
}
