package org.cyvadex.ios.nav.ref;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.ValueChecker;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.model.ModelGlobals;

public class FingerprintFilter {
	public Set<Long> knownMacs;
	public int minStations;
	public final ValueChecker handler = new MinStationsHandler(this);;
	public static final Logger LOG = Logger.getLogger(FingerprintFilter.class);
	
	public static final String[] settingKeys;

	// Decodes the text constants.
	static {
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key = i % 5 == 0 ? 84 : i % 5 == 1 ? 73 : i % 5 == 2 ? 79 : i % 5 == 3 ? 14 : 8;
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		settingKeys = decoded;
	}
	
	private List<Integer> findKnownIndices(long[] MAC) {
		List<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < MAC.length; i++) {
			if (knownMacs.contains(MAC[i])) {
				result.add(i);
			}
		}
		return result;
	}
	public static Logger getLog() { return LOG; }
	
	/**
	 * Removes the individual readings from <code>snapshot</code> referring to mac-addresses that are not included in the map.
	 * If knownMacs has not yet been initiated, or if the snapshot is null or empty, returns the original pack.
	 * Returns null if there are no known mac-addresses found in the received data. If fewer known mac-addresses
	 * than the configured minimum are found, the configured stations of the pack are set to 0 and it is returned unfiltered.
	 */
	public final MeasurementPack filter(MeasurementPack snapshot) {
		if (snapshot == null || snapshot.MAC.length == 0 || knownMacs == null) { return snapshot; }
		//Reduce the proportions of the measurement pack received.
		List<Integer> indices = findKnownIndices(snapshot.MAC);
		int resultsCount = indices.size();
		if (resultsCount == 0) { return null; }
		if (resultsCount < minStations) {
			snapshot.setConfiguredStations(0);
			return snapshot;
		}
		long[] known = new long[resultsCount];
		float[] rssis = new float[resultsCount];
		int indexWriter = 0;
		for (int index: indices) {
			known[indexWriter] = snapshot.MAC[index];
			rssis[indexWriter] = snapshot.RSSI[index];
			indexWriter++;
		}
		snapshot.MAC = known;
		snapshot.RSSI = rssis;
		return snapshot;
	}

	public final boolean hasKnownMacs() { return knownMacs != null && knownMacs.size() != 0; }

	public final void loadKnownMacs() {
		Carpet data = (Carpet) ModelGlobals.rootLocation.content.get(ModelGlobals.contentStore.getKey(settingKeys[1]));
		if (data == null) {
			knownMacs = null;
		} else {
			knownMacs = data.stations.keySet();
		}
		ConfigManager.store.register(settingKeys[0], "", handler);
	}
	
	public static int getMinStations(FingerprintFilter filter) { return filter.minStations; }
	public static void setMinStations(FingerprintFilter filter, int ms) { filter.minStations = ms; }
	
}
