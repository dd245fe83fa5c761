package org.cyvadex.ios.nav.model;

import org.cyvadex.ios.nav.model.content.ContentKey;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * reads and writes persisted sites and their content
 */
public final class NavigationStore extends AbstractService implements ModelStore {
	public static NavigationStore instance;
	public static NavigationStore getInstance() {
		if(instance == null) {
			instance = new NavigationStore();
		}
		return instance;
	}

	public transient Site	site = null;					

	/**
	 * @param resourceLoader reader of a site file
	 * @param register adds the site to the root location
	 * @return null or the site read
	 */
	private Site readSite(final GzipObjectReader resourceLoader, final boolean register) {
		if(!resourceLoader.isOk()) {
			return null;
		}
		final String locationName = (String)resourceLoader.provide();// site name stored ahead of the site
		this.site = (Site)resourceLoader.provide();
		if(site == null) {
			resourceLoader.shutdown();
			return null;
		}
		site.shared = true;
		if(register) {
			ModelGlobals.rootLocation.add((Location) site);
		}
		resourceLoader.shutdown();// close reader
		return site;
	}

	/**
	 * @param writer writer of a site file
	 * @param model site to write
	 * @return true when written
	 */
	private boolean writeSite(final GzipObjectWriter writer, final Site model) {
		if(!writer.isOk()) {
			return false;

		}
		if(!writer.accepts(model.shortLocationName)) {// site name stored ahead of the site
			return false;
		}
		final boolean result = writer.accepts(model);
		writer.shutdown();
		return result;
	}

	/**
	 * @param writer writer of a content file
	 * @param model site owning the content
	 * @param key content to write
	 * @return true when written
	 */
	private boolean writeContent(final GzipObjectWriter writer, final Site model, final ContentKey key) {
		if(!writer.isOk()) {
			return false;
		}
		writer.accepts(key);
		final boolean result = key.write(model, writer);
		writer.shutdown();
		return result;
	}

	/**
	 * @param resourceLoader reader of a content file
	 * @return true when read
	 */
	private boolean readContent(final GzipObjectReader resourceLoader) {
		if(!resourceLoader.isOk()) {
			return false;
		}
		final ContentKey key = (ContentKey)resourceLoader.provide();;
		final boolean result = key.read(resourceLoader);
		resourceLoader.shutdown(); // close reader
		return result;
	}

	@Override
	public Site getSite() {
		return site;
	}

	/**
	 * Reads and registers a persisted site
	 *
	 * @param sitename site name
	 * @return true when the site was read
	 */
	@Override
	public boolean loadSite(final String sitename) {
		final int mode = ModelFactory.loadCount;
		if(readSite(new GzipObjectReader(new StringBuilder(sitename.replace(' ', '_')).append(strings[2]).toString()), true) != null) {
			return true;
		}
		if(instanceCount != 0) {
			ModelFactory.loadCount = mode + 1;
		}
		return false;
	}

	/**
	 * Reads persisted content of a site
	 * 
	 * @param sitename site name
	 * @param contentname content name
	 * @return true when read
	 */
	@Override
	public boolean loadContent(final String sitename, final String contentname) {
		if(sitename == null || contentname == null) {
			return false;
		}
		return readContent(new GzipObjectReader(new StringBuilder(sitename.replace(' ', '_')).append(strings[1]).append(contentname.replace(' ', '_')).append(strings[0]).toString()));
	}

	/**
	 * write site
	 * 
	 * @param site to persist
	 * @return true when saved
	 */
	@Override
	public boolean saveSite(final Site site) {
		return writeSite(new GzipObjectWriter(new StringBuilder(site.shortLocationName.replace(' ', '_')).append(strings[2]).toString()), site);
	}

	/**
	 * persist content of a site
	 * 
	 * @param site site owning the content
	 * @param key content to persist
	 * @return true when saved
	 */
	@Override
	public boolean saveContent(final Site site, final ContentKey key) {
		final int mode = ModelFactory.loadCount;
		final boolean result = writeContent(new GzipObjectWriter(new StringBuilder(site.shortLocationName.replace(' ', '_'))
				.append(strings[1])
				.append(key.getName().replace(' ', '_')).append(strings[0]).toString()), site, key);
		if(mode != 0) {
			instanceCount++;
		}
		return result;
	}

	public static final String[] strings;
	static {
		final String[] buildArray = new String[3];
		String runningString = "";
		int runningMode = -1;
		int buildArrayIndex = 0;
		while (true) {
			final char[] runningArray = runningString.toCharArray();
			for (int stringIndex = 0; stringIndex < runningArray.length; stringIndex++) {
				final char runningXor = (char) (runningArray[stringIndex] ^ ((stringIndex % 5) == 0 ? 16
						: ((stringIndex % 5) == 1 ? 103
								: ((stringIndex % 5) == 2 ? 20
										: ((stringIndex % 5) == 3 ? '^' : '(')))));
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
					runningMode = 20;
					break;
			}
			if (runningMode == 20)
				break;
		}
		strings = buildArray;
	}
}
