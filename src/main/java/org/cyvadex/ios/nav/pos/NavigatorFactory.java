/*
 * Maps a navigator name to a position provider in two ways. navigatorByName returns each
 * implementation's class-level provider. navigatorFor builds one provider per name and id and
 * keeps it in a map for that name. navigatorForPair caches by a pair of records and only creates
 * fixed-position locators, and clearCaches empties every map so later calls create new providers.
 */
package org.cyvadex.ios.nav.pos;

import java.util.HashMap;
import java.util.Map;

import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.ref.locator.NavigatorUnit;
import org.cyvadex.ios.nav.ref.locator.ReferenceLocator;
import org.cyvadex.ios.nav.ref.locator.apposbased.MacPositionNavigator;
import org.cyvadex.ios.nav.ref.locator.external.ExternalLocator;
import org.cyvadex.ios.nav.ref.locator.external.GPSNavigator;
import org.cyvadex.ios.nav.ref.locator.external.LocalEngineLocator;
import org.cyvadex.ios.nav.ref.locator.external.PollingLocator;
import org.cyvadex.ios.nav.ref.locator.external.ServerLocator;
import org.cyvadex.ios.nav.ref.locator.external.WSNNavigator;
import org.cyvadex.ios.nav.ref.locator.fixposition.FixedPositionLocator;
import org.cyvadex.ios.nav.ref.locator.fixposition.FixedPositionNavigator;
import org.cyvadex.ios.nav.ref.locator.fixposition.LastPositionNavigator;
import org.cyvadex.ios.nav.ref.locator.rpbased.DivReferencePointNavigator;

/**
 * Looks up position providers by navigator name and caches the ones created
 * per id.
 */
public abstract class NavigatorFactory {

	/**
	 * The configured name is read under key names[13], falling back to names[2], which selects
	 * DivReferencePointNavigator.
	 */
	public static PositionProvider defaultNavigator() {
		return navigatorByName(ConfigManager.store.getOrDefault(names[13], names[2]));
	}

	/**
	 * Decoded once at class load; each entry's index decides which provider it selects, so
	 * reordering the array changes routing.
	 */
	public static final String[] names = { s("".toCharArray()), s("".toCharArray()), s("".toCharArray()),
			s("".toCharArray()), s("".toCharArray()), s("".toCharArray()), s("".toCharArray()),
			s("".toCharArray()), s("".toCharArray()), s("".toCharArray()), s("".toCharArray()),
			s("".toCharArray()), s("".toCharArray()), s("".toCharArray()) };

	/**
	 * Cache names do not follow the provider types. externalA holds ServerLocator, externalB
	 * LocalEngineLocator, externalC PollingLocator and externalD ExternalLocator. locatorD holds
	 * ReferenceLocator, fixA FixedPositionLocator and fixB FixedPositionNavigator. navigatorFor
	 * uses these maps without the class lock that navigatorForPair and clearCaches take.
	 */
	public static Map<Long, PositionProvider> gpsCache = new HashMap<Long, PositionProvider>();
	public static Map<Long, PositionProvider> divCache = new HashMap<Long, PositionProvider>();
	public static Map<Long, PositionProvider> externalBCache = new HashMap<Long, PositionProvider>();
	public static Map<Long, PositionProvider> fixBCache = new HashMap<Long, PositionProvider>();
	public static Map<Long, PositionProvider> unitCache = new HashMap<Long, PositionProvider>();
	public static Map<Long, PositionProvider> externalCCache = new HashMap<Long, PositionProvider>();
	public static Map<Long, PositionProvider> macCache = new HashMap<Long, PositionProvider>();
	public static Map<Long, PositionProvider> externalACache = new HashMap<Long, PositionProvider>();
	public static Map<Long, PositionProvider> fixACache = new HashMap<Long, PositionProvider>();
	public static Map<Long, PositionProvider> wsnCache = new HashMap<Long, PositionProvider>();
	public static Map<Long, PositionProvider> externalDCache = new HashMap<Long, PositionProvider>();
	public static Map<Long, PositionProvider> locatorDCache = new HashMap<Long, PositionProvider>();

	/**
	 * Outer key is the source record, inner key the type record.
	 */
	public static Map<TypedRecord, Map<TypedRecord, PositionProvider>> pairCache = new HashMap<TypedRecord, Map<TypedRecord, PositionProvider>>();

	/**
	 * Checks run in a fixed order and the first equal name wins; a null or unknown name matches
	 * nothing and yields null.
	 */
	public static PositionProvider navigatorByName(String nv) {

		if (names[2].equals(nv)) {
			return DivReferencePointNavigator.getNavigator();
		}

		if (names[7].equals(nv)) {
			return NavigatorUnit.getNavigator();
		}

		if (names[8].equals(nv)) {
			return MacPositionNavigator.getNavigator();
		}

		if (names[12].equals(nv)) {
			return LastPositionNavigator.getNavigator();
		}

		if (names[6].equals(nv)) {
			return WSNNavigator.getNavigator();
		}
		if (names[9].equals(nv)) {
			return ExternalLocator.getInstance();
		}
		if (names[4].equals(nv)) {
			return GPSNavigator.getNavigator();
		}
		if (names[11].equals(nv)) {
			return LocalEngineLocator.getInstance();
		}
		if (names[1].equals(nv)) {
			return FixedPositionNavigator.getInstance();
		}

		if (names[3].equals(nv)) {
			return PollingLocator.getInstance();
		}

		if (names[5].equals(nv)) {
			return ServerLocator.getInstance();
		}
		if (names[0].equals(nv)) {
			return FixedPositionLocator.getInstance();
		}

		if (names[10].equals(nv))
			return ReferenceLocator.getInstance();

		return null;

	}

	/**
	 * The id is boxed to a Long key. An unknown name returns null and caches nothing. names[12]
	 * has a branch only in navigatorByName, so here it also returns null.
	 */
	public static PositionProvider navigatorFor(String nv, long idi) {
		if (nv == null)
			return null;
		if (names[2].equals(nv)) {
			// containsKey rather than a null test, so a null provider returned by a creator is
			// cached and returned as is.
			if (divCache.containsKey(idi))
				return divCache.get(idi);
			PositionProvider pr = DivReferencePointNavigator.newInstance(idi);
			divCache.put(idi, pr);
			return pr;
		}

		if (names[4].equals(nv)) {
			if (gpsCache.containsKey(idi))
				return gpsCache.get(idi);
			PositionProvider pr = GPSNavigator.createWithId(idi);
			gpsCache.put(idi, pr);
			return pr;
		}

		if (names[11].equals(nv)) {
			if (externalBCache.containsKey(idi))
				return externalBCache.get(idi);
			PositionProvider pr = LocalEngineLocator.create(idi);
			externalBCache.put(idi, pr);
			return pr;
		}

		if (names[1].equals(nv)) {
			if (fixBCache.containsKey(idi))
				return fixBCache.get(idi);
			PositionProvider pr = FixedPositionNavigator.getInstanceFor(idi);
			fixBCache.put(idi, pr);
			return pr;
		}

		if (names[7].equals(nv)) {
			if (unitCache.containsKey(idi))
				return unitCache.get(idi);
			PositionProvider pr = NavigatorUnit.getInstanceFor(idi);
			unitCache.put(idi, pr);
			return pr;
		}

		if (names[3].equals(nv)) {
			if (externalCCache.containsKey(idi))
				return externalCCache.get(idi);
			PositionProvider pr = PollingLocator.create(idi);
			externalCCache.put(idi, pr);
			return pr;
		}

		if (names[8].equals(nv)) {
			if (macCache.containsKey(idi))
				return macCache.get(idi);
			PositionProvider pr = MacPositionNavigator.create(idi);
			macCache.put(idi, pr);
			return pr;
		}

		if (names[5].equals(nv)) {
			if (externalACache.containsKey(idi))
				return externalACache.get(idi);
			PositionProvider pr = ServerLocator.create(idi);
			externalACache.put(idi, pr);
			return pr;
		}

		if (names[0].equals(nv)) {
			if (fixACache.containsKey(idi))
				return fixACache.get(idi);
			PositionProvider pr = FixedPositionLocator.getInstanceFor(idi);
			fixACache.put(idi, pr);
			return pr;
		}

		if (names[6].equals(nv)) {
			if (wsnCache.containsKey(idi))
				return wsnCache.get(idi);
			PositionProvider pr = WSNNavigator.forId(idi);
			wsnCache.put(idi, pr);
			return pr;
		}

		if (names[9].equals(nv)) {
			if (externalDCache.containsKey(idi))
				return externalDCache.get(idi);
			PositionProvider pr = ExternalLocator.create(idi);
			externalDCache.put(idi, pr);
			return pr;
		}

		if (names[10].equals(nv)) {
			if (locatorDCache.containsKey(idi))
				return locatorDCache.get(idi);
			PositionProvider pr = ReferenceLocator.of(idi);
			locatorDCache.put(idi, pr);
			return pr;
		}

		return null;

	}

	/**
	 * The inner map for sp is created before the type is checked, so an unsupported type still
	 * leaves an empty map behind. Keys rely on TypedRecord's equals and hashCode.
	 */
	public static synchronized PositionProvider navigatorForPair(TypedRecord sp, TypedRecord trec) {
		PositionProvider pr = null;

		Map<TypedRecord, PositionProvider> subcache = pairCache.get(sp);
		if (subcache == null) {
			subcache = new HashMap<TypedRecord, PositionProvider>();
			pairCache.put(sp, subcache);
		}

		pr = subcache.get(trec);
		if (pr != null)
			return pr;

		// Only names[0] creates a provider; other types return null uncached, so each such call
		// reads the record's string again.
		String t = trec.loadString();

		if (names[0].equals(t)) {
			// Uses the source record's id, not the type record's.
			pr = FixedPositionLocator.getInstanceFor(sp.getId());
			subcache.put(trec, pr);
			return pr;
		}

		return pr;
	}

	/**
	 * Only the maps are emptied; providers already handed out keep working but are no longer
	 * found.
	 */
	public static synchronized void clearCaches() {
		fixACache.clear();
		externalACache.clear();
		externalBCache.clear();
		divCache.clear();
		gpsCache.clear();
		locatorDCache.clear();
		macCache.clear();
		unitCache.clear();
		pairCache.clear();
		externalCCache.clear();
		fixBCache.clear();
		externalDCache.clear();
		wsnCache.clear();
	}

	/**
	 * Same in-place XOR scheme as the other files, with its own five key values.
	 */
	static String s(char[] s) {
		int i = 0;
		int q;
		char c;

		while (s.length > i) {
			q = i % 5;
			c = s[i];
			s[i] = (char) (c ^ (q == 0 ? 59 : (q == 1 ? 126 : (q == 2 ? 46 : (q == 3 ? 119 : 2)))));
			i++;
		}

		return new String(s).intern();
	}

}
