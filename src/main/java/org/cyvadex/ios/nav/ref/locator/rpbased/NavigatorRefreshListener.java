/*
 * Pushes the configured reference fingerprint into the parts of a navigator. validateKey and check
 * hook this object onto the navigator's worker. When isReady runs, it fetches the fingerprint
 * through the registry and hands it in turn to the identifier, the seed, grid and fallback
 * locators, the device source and the reloading handler. checkPair only traces.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.conf.Checkable;
import org.cyvadex.ios.common.conf.PropertyValidator;
import org.cyvadex.ios.nav.ref.Fingerprint;
import org.cyvadex.ios.nav.ref.FingerprintProvider;

/**
 * A key listener for selecting reference pan for the reference point navigator.
 */
public class NavigatorRefreshListener implements PropertyValidator, Checkable {
	public static final String[] messages;
	public final DivReferencePointNavigator navigator;

	/**
	 * Constructs an instance for given navigator.
	 * @param navigator the target navigator
	 */
	public NavigatorRefreshListener(DivReferencePointNavigator navigator) {
		this.navigator = navigator;
	}
	/**
	 * Finds configured reference pan and passes it to navigator's reference components.
	 * @return {@inheritDoc}
	 */
	@Override
	public final boolean isReady() {
		// With no registered provider a warning is logged and false returned; a provider without a
		// fingerprint returns false without logging.
		FingerprintProvider provider = (FingerprintProvider) RegistryHub.find(FingerprintProvider.class);
		if (provider == null) {
			DivReferencePointNavigator.getLogger().warn(messages[2]);
			return false;
		}
		Fingerprint fp = provider.getFingerprint();
		if (fp == null)
			return false;
		// The identifier is used without a null check, so the navigator must supply one; each
		// other part is optional and skipped when absent.
		DivReferencePointNavigator.getIdentifier(navigator).covers(fp);
		if (DivReferencePointNavigator.getSeedLocator(navigator) != null)
			DivReferencePointNavigator.getSeedLocator(navigator).setListener(fp);
		if (DivReferencePointNavigator.getGridLocator(navigator) != null)
			DivReferencePointNavigator.getGridLocator(navigator).setListener(fp);
		if (DivReferencePointNavigator.getFallbackLocator(navigator) != null)
			DivReferencePointNavigator.getFallbackLocator(navigator).onReferenceSet(fp, false);
		if (DivReferencePointNavigator.getDeviceSource(navigator) != null)
			DivReferencePointNavigator.getDeviceSource(navigator).resetFilter();
		// The two size counts are only built when debug logging is enabled.
		if (DivReferencePointNavigator.getLogger().isDebugEnabled()) {
			DivReferencePointNavigator.getLogger().debug(new StringBuilder(messages[3]).append(fp.getReferencePoints().size()).toString());
			DivReferencePointNavigator.getLogger().debug(new StringBuilder(messages[1]).append(fp.getMacAddresses().size()).toString());
		}
		if (DivReferencePointNavigator.getReloadingHandler(navigator) != null)
			DivReferencePointNavigator.getReloadingHandler(navigator).refresh();
		return true;
	}
	/**
	 * Registers this listener at the navigator's worker.
	 * @return <code>true</code> if the navigator has a worker.
	 */
	@Override
	public final boolean validateKey(String setting) {
		if (DivReferencePointNavigator.getWorker(navigator) == null)
			return false;
		DivReferencePointNavigator.getWorker(navigator).setListener(this);
		return true;
	}
	/**
	 * Registers this listener at the navigator's worker.
	 * @return <code>true</code>
	 */
	@Override
	public final boolean check(String key, String value) {
		DivReferencePointNavigator.getLogger().trace(messages[4]);
		// Unlike validateKey, this assumes a worker is present and does not check for null.
		DivReferencePointNavigator.getWorker(navigator).setListener(this);
		return true;
	}
	/**
	 * Checks nothing to do.
	 * @return <code>true</code>
	 */
	@Override
	public final boolean checkPair(String k, String v) {
		DivReferencePointNavigator.getLogger().trace(messages[0]);
		return true;
	}
	static {
		// Fills the array later stored as messages in index order 0 to 4, transforming each text
		// char by char with a key picked by position modulo 5.
		String[] decoded = new String[5];
		String encoded = "";
		int state = -1;
		int index = 0;
		while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			for (int pos = 0; length > pos; pos++) {
				char c = chars[pos];
				int mod = pos % 5;
				chars[pos] = (char) (c ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 42 : 21 : 58 : 64 : 63));
			}
			String value = new String(chars).intern();
			switch (state) {
			case 0:
				decoded[index] = value;
				encoded = "";
				state = 1;
				index = 2;
				continue;
			case 1:
				decoded[index] = value;
				encoded = "";
				state = 2;
				index = 3;
				continue;
			case 2:
				decoded[index] = value;
				index = 4;
				encoded = "";
				state = 3;
				continue;
			case 3:
				decoded[index] = value;
				break;
			default:
				decoded[index] = value;
				encoded = "";
				state = 0;
				index = 1;
				continue;
			}
			break;
		}
		messages = decoded;
	}
}
