/*
 * Drives a set of content cubes through one CarpetReloader each, splitting a distance budget among
 * them and reloading them when the position or the cube set changes. setCubes keeps a reloader per
 * cube in cubeStates, drops the reloaders of removed cubes and gives each a share from
 * computeSegmentDistances. containsPoint and reloadIfNeeded ask reloaders whether they need an
 * update and run loadCarpets, which fetches in up to two passes and may respread unused points.
 * Both entry points are synchronized and announce a change through the config store. Fixes from
 * reloadAt fill a 20-slot ring that directionCode turns into a coarse heading; doStart runs a
 * worker, and while it lives containsPoint defers loading by leaving cubesChanged set.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import java.util.Enumeration;
import java.util.Hashtable;

import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.CubeReference;

public class ReloadingCubeLocator extends ContentLoader {
	/**
	 * Filled once by the static block; entries are looked up by index as config keys, defaults,
	 * listener names and a change notification name.
	 */
	public static final String[] STRINGS;

	/**
	 * While true, setCubes waits in 10 ms sleeps before touching the cube table.
	 */
	public boolean hasAllFeatures;
	/**
	 * Set by doStop so a running loadCarpets ends its fetch passes; cleared again once the worker
	 * has been joined.
	 */
	public boolean cancelled;
	/**
	 * Result of the latest reload; loadCarpets ORs each reloader's updateKeys result into it.
	 */
	public boolean matched;
	public boolean changed;
	/**
	 * Set when setCubes adds, drops or reorders cubes; forces the next reload and is cleared at
	 * the end of each reload unless containsPoint defers to the worker.
	 */
	public boolean cubesChanged;
	/**
	 * Timestamp of the last fix accepted by recordFix.
	 */
	public long lastFixTime;
	/**
	 * Latest accepted x,y; directionCode turns it in place into the displacement from the oldest
	 * fix.
	 */
	public float[] lastOffset;
	/**
	 * True while directionCode reads the history, so recordFix skips fixes meanwhile.
	 */
	public boolean sampling;
	public boolean stopped;
	public ContentCube[] cubes;
	public Position3D position;
	public ReloadThread worker;
	/**
	 * Set after a reload; reloadAt ignores fixes until refresh clears it.
	 */
	public boolean busy;
	public boolean loading;
	public final CubeReference reference = CubeReference.getInstance();
	/**
	 * Maps each current cube to its CarpetReloader; setCubes replaces it with a table holding only
	 * the cubes passed in.
	 */
	public Hashtable cubeStates = new Hashtable<>();
	/**
	 * Percentages of totalDistance used when the first cube's location encloses the second's;
	 * shareRatios are used when the nesting runs the other way.
	 */
	public int[] shares;
	public int[] shareRatios;
	public int[] levelSteps;
	public int totalDistance;
	public int defaultDistance;
	public float scale;
	public long maxAge;
	public final boolean debugMode;
	/**
	 * Ring of the last 20 accepted fixes; historyIndex is -1 while empty and otherwise points at
	 * the newest slot.
	 */
	public float[][] history;
	public short historyIndex;

	static {
		// the table entries are stored XOR-masked with a five byte key
		String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] ac = encoded[index].toCharArray();
			// The key is picked by character position modulo 5, so one character masks differently
			// at different offsets; each result is interned.
			for (int j = 0; j < ac.length; j++) {
				int key;
				switch (j % 5) {
					case 0:
						key = 15;
						break;
					case 1:
						key = 17;
						break;
					case 2:
						key = 57;
						break;
					case 3:
						key = 26;
						break;
					default:
						key = 6;
						break;
				}
				ac[j] = (char) (ac[j] ^ key);
			}
			decoded[index] = new String(ac).intern();
		}
		STRINGS = decoded;
	}

	public ReloadingCubeLocator() {
		// Defaults until loadConfig reads configured values: with totalDistance 600, a share of 50
		// is 300 points.
		shares = new int[]{50, 50, 0};
		shareRatios = new int[]{60, 30, 15};
		levelSteps = new int[]{3, 2, 1};
		totalDistance = 600;
		defaultDistance = totalDistance;
		scale = 0.7F;
		maxAge = Long.MAX_VALUE;
		debugMode = false;
		history = new float[20][2];
		historyIndex = -1;
	}

	/**
	 * Static accessors give collaborating classes access to fields given the locator;
	 * runReloadIfNeeded is the way in to the private reloadIfNeeded.
	 */
	public static void setHasAllFeatures(ReloadingCubeLocator locator, boolean value) {
		locator.hasAllFeatures = value;
	}

	public static void setShares(ReloadingCubeLocator locator, int[] values) {
		locator.shares = values;
	}

	public static boolean isStopped(ReloadingCubeLocator locator) {
		return locator.stopped;
	}

	public static void setCubesChanged(ReloadingCubeLocator locator, boolean value) {
		locator.cubesChanged = value;
	}

	public static void setShareRatios(ReloadingCubeLocator locator, int[] values) {
		locator.shareRatios = values;
	}

	public static boolean isLoading(ReloadingCubeLocator locator) {
		return locator.loading;
	}

	public static void setLevelSteps(ReloadingCubeLocator locator, int[] values) {
		locator.levelSteps = values;
	}

	public static boolean runReloadIfNeeded(ReloadingCubeLocator locator) {
		return locator.reloadIfNeeded();
	}

	public static int[] getLevelSteps(ReloadingCubeLocator locator) {
		return locator.levelSteps;
	}

	public static float getScale(ReloadingCubeLocator locator) {
		return locator.scale;
	}

	public static Position3D getPosition(ReloadingCubeLocator locator) {
		return locator.position;
	}

	public static boolean isBusy(ReloadingCubeLocator locator) {
		return locator.busy;
	}

	public static boolean isChanged(ReloadingCubeLocator locator) {
		return locator.changed;
	}

	public static boolean isCancelled(ReloadingCubeLocator locator) {
		return locator.cancelled;
	}

	public static CubeReference getReference(ReloadingCubeLocator locator) {
		return locator.reference;
	}

	// true if ancestor is one of the parents of location, walking up to the root
	private boolean containsLocation(Location ancestor, Location location) {
		// The location itself does not count; a root argument yields false, and the root is
		// checked as a parent before the walk stops.
		if (location != ModelGlobals.rootLocation) {
			do {
				location = (Location) location.getParent();
				if (ancestor == location) {
					return true;
				}
			} while (location != ModelGlobals.rootLocation);
		}
		return false;
	}

	// negative entries mark cubes whose distance is to be applied as a reduction
	private int[] computeSegmentDistances(ContentCube[] cubeArray) {
		int distances[] = new int[cubeArray.length];

		// One cube gets the whole totalDistance; callers must pass at least one, since an empty
		// array fails on element 0.
		if (cubeArray.length >= 2) {
			Location first = cubeArray[0].getTiledContentHandler().location;
			Location second = cubeArray[1].getTiledContentHandler().location;

			// First location encloses the second: it gets shares[0]% and the others split
			// shares[1]% as reductions; with 600, 50/50 and three cubes that is 300, -150, -150.
			if (containsLocation(first, second)) {
				distances[0] = (totalDistance * shares[0]) / 100;
				for (int i = 1; i < distances.length; i++) {
					distances[i] = (-((totalDistance * shares[1]) / 100)) / (distances.length - 1);
				}
				return distances;
			}

			// Reverse nesting: the first gets shareRatios[0]%, and chainLength counts how far each
			// next cube's location encloses the previous one.
			if (containsLocation(second, first)) {
				if (cubeArray.length > 2) {

					distances[0] = (totalDistance * shareRatios[0]) / 100;
					int chainLength = 1;
					boolean nested;

					do {
						Location inner = cubeArray[chainLength + 1].getTiledContentHandler().location;
						Location outer = cubeArray[chainLength].getTiledContentHandler().location;

						nested = containsLocation(inner, outer);
					} while (nested && ++chainLength < cubeArray.length - 1);

					for (int j = 1; j < distances.length; j++) {
						// A full chain splits ratios 1 and 2 evenly, 600*45/100/2 = 135 each for
						// three cubes; otherwise chain members split ratio 1 and the rest get
						// ratio 2 as reductions, so four cubes with chainLength 1 give 360, 180,
						// -30, -30.
						if (chainLength == distances.length - 1) {
							distances[j] = ((totalDistance * (shareRatios[1] + shareRatios[2])) / 100) / chainLength;
						} else if (j <= chainLength) {
							distances[j] = ((totalDistance * shareRatios[1]) / 100) / chainLength;
						} else {
							distances[j] = (-((totalDistance * shareRatios[2]) / 100)) / (distances.length - chainLength);
						}
					}
					return distances;
				}

				// Two cubes only: 300 and 300 with the default shares.
				distances[0] = (shares[0] * totalDistance) / 100;
				distances[1] = (totalDistance * shares[1]) / 100;
				return distances;
			}

			// Unrelated locations get an even split, 200 each for three cubes; integer division
			// drops any remainder.
			for (int i = 0; i < distances.length; i++) {
				distances[i] = totalDistance / distances.length;
			}
			return distances;
		}

		distances[0] = totalDistance;

		return distances;
	}

	private synchronized boolean reloadIfNeeded() {
		System.currentTimeMillis();
		matched = false;
		// With a changed cube set loadCarpets runs directly; otherwise the first reloader
		// reporting needsUpdate triggers one load and marks the locator busy.
		if (cubesChanged) {
			matched = loadCarpets();
		}
		// Each cube needs a reloader in cubeStates, which setCubes provides.
		if (!cubesChanged && cubes != null) {
			for (ContentCube contentCube : cubes) {
				CarpetReloader reloader = (CarpetReloader) cubeStates.get(contentCube);
				if (reloader.needsUpdate(cubesChanged, null)) {
					matched = loadCarpets();
					markBusy();
					break;
				}
			}
		}
		// A change is announced through the config store; otherwise busy is cleared so reloadAt
		// accepts fixes again.
		if (matched || cubesChanged) {
			ConfigManager.store.notifyChange(STRINGS[12]);
		} else {
			refresh();
		}
		cubesChanged = false;
		return matched;
	}

	private boolean loadCarpets() {
		changed = false;
		// Any reloader failing initKeys ends the load with false before anything is fetched.
		for (ContentCube contentCube : cubes) {
			if (!((CarpetReloader) cubeStates.get(contentCube)).initKeys()) {
				return false;
			}
		}

		// These bounds carry over from the first pass into the second and are not reset.
		byte lowestStateCode = 10;
		int highestStateCode = 0;
		int retryCount = 0;
		boolean retry = true;
		// at most two passes; a pass repeats while the cubes have not settled
		while (retry && !cancelled && ++retryCount < 3) {
			for (ContentCube contentCube : cubes) {
				CarpetReloader reloader = (CarpetReloader) cubeStates.get(contentCube);
				reloader.fetchCarpets();
				byte currentStateCode = reloader.getState();
				if (highestStateCode < currentStateCode) {
					highestStateCode = currentStateCode;
				}
				if (lowestStateCode > currentStateCode) {
					lowestStateCode = currentStateCode;
				}
			}
			// Stop once every reloader reports 3 or more, or all sit at exactly 2; with the lowest
			// at 2 and some higher, another pass runs only if spreadFreePoints handed out points,
			// and a lowest below 2 always asks for another pass.
			if (lowestStateCode >= 3) {
				retry = false;
			} else if (lowestStateCode == 2 && highestStateCode == 2) {
				retry = false;
			} else if (lowestStateCode == 2 && !spreadFreePoints()) {
				retry = false;
			}
		}

		for (ContentCube contentCube : cubes) {
			// updateKeys is evaluated before matched, so every reloader runs it even after one has
			// reported a match.
			matched = ((CarpetReloader) cubeStates.get(contentCube)).updateKeys() || matched;
		}
		return matched;
	}

	// spreads the unused point budget over the cubes that are not finished yet
	private boolean spreadFreePoints() {
		Hashtable cubeStates = this.cubeStates;
		int deductionTotal = 0;
		if (cubeStates == null) {
			return false;
		}
		// freePoints sums limit minus count over all reloaders; only reloaders in state 2 count as
		// eligible.
		int freePoints = 0;
		int eligibleCubeCount = 0;
		Enumeration enumeration = cubeStates.elements();
		while (enumeration.hasMoreElements()) {
			CarpetReloader obj = (CarpetReloader) enumeration.nextElement();
			freePoints += CarpetReloader.getPointLimit(obj) - CarpetReloader.getPointCount(obj);
			if (obj.getState() == 2) {
				eligibleCubeCount++;
			}
		}
		// Spreads only when at least a tenth of totalDistance is free: with 600, that means 60
		// points or more.
		if (freePoints >= 0 && !((float) freePoints / totalDistance < 0.1F)) {
			Enumeration enumeration1 = this.cubeStates.elements();
			while (enumeration1.hasMoreElements()) {
				CarpetReloader obj = (CarpetReloader) enumeration1.nextElement();
				if (obj.getState() == 3) {
					continue;
				}
				// Each reloader not in state 3 is reset and raised by its limit's share of
				// totalDistance; with 120 free and a limit of 200 out of 600 it gains 40.
				obj.resetState();
				// With a single eligible reloader, all free points go to the first non-state-3
				// reloader the enumeration yields, and the loop ends.
				if (eligibleCubeCount == 1) {
					CarpetReloader.setPointLimit(obj, CarpetReloader.getPointLimit(obj) + freePoints);
					break;
				}
				float f = (float) CarpetReloader.getPointLimit(obj) / totalDistance;
				int portion = new Float(freePoints * f).intValue();
				deductionTotal += portion;
				CarpetReloader.setPointLimit(obj, CarpetReloader.getPointLimit(obj) + portion);
			}
			// Whatever truncation left over is split evenly among non-state-3 reloaders, but only
			// when more than one is eligible.
			freePoints -= deductionTotal;
			if (freePoints >= 1 && eligibleCubeCount > 1) {
				int i2 = freePoints / eligibleCubeCount;
				Enumeration enumeration2 = this.cubeStates.elements();
				while (enumeration2.hasMoreElements()) {
					CarpetReloader obj = (CarpetReloader) enumeration2.nextElement();
					if (obj.getState() == 3) {
						continue;
					}
					CarpetReloader.setPointLimit(obj, CarpetReloader.getPointLimit(obj) + i2);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void refresh() {
		// Clears busy so reloadAt records fixes again.
		busy = false;
	}

	@Override
	public void reloadAt(TypedRecord record, Position3D position3d) {
		// Fixes arriving while busy are dropped and do not update position.
		if (position3d != null && position3d.valid && !busy) {
			position = position3d;
			recordFix(position3d);
		}
	}

	public void recordFix(Position3D position3d) {
		if (sampling) {
			return;
		}
		long l = position3d.timestamp;
		// Keeps at most one fix per second of fix time; the first accepted fix moves historyIndex
		// from -1 to slot 0, and later ones wrap after slot 19.
		if (l - lastFixTime > 1000L) {
			historyIndex++;
			historyIndex = (short) (historyIndex % history.length);
			lastOffset = new float[2];
			lastFixTime = l;
			lastOffset[0] = position3d.x;
			lastOffset[1] = position3d.y;
			history[historyIndex][0] = lastOffset[0];
			history[historyIndex][1] = lastOffset[1];
		}
	}

	@Override
	public void setCubes(ContentCube[] contentCode) {
		// Blocks the caller until hasAllFeatures is cleared elsewhere; interrupts are swallowed
		// and the wait goes on.
		while (hasAllFeatures) {
			try {
				Thread.sleep(10L);
			} catch (Exception exception) {
			}
		}

		// loading stays true while the table is rebuilt and can be read through isLoading.
		loading = true;
		for (int i = contentCode.length - 1; i >= 0; i--) {
			if (!cubeStates.containsKey(contentCode[i])) {
				cubeStates.put(contentCode[i], new CarpetReloader(this, contentCode[i]));
				cubesChanged = true;
			}
		}

		if (cubes != null) {
			Hashtable hashtable = new Hashtable<>();
			for (int j = contentCode.length - 1; j >= 0; j--) {
				// Same length but a different cube at the same index counts as a reorder and
				// forces a reload.
				if (!cubesChanged && cubes.length == contentCode.length && cubes[j] != contentCode[j]) {
					cubesChanged = true;
				}
				Object state = cubeStates.get(contentCode[j]);
				if (state != null) {
					hashtable.put(contentCode[j], state);
				}
			}
			for (int k = 0; k < cubes.length; k++) {
				// Cubes absent from the new list have their reloader's cache cleared and are
				// dropped.
				if (!hashtable.containsKey(cubes[k])) {
					((CarpetReloader) cubeStates.get(cubes[k])).clearCache();
					cubeStates.remove(cubes[k]);
					cubesChanged = true;
				}
			}
			// On the first call cubes is null, and the table built above stays in place.
			cubeStates = hashtable;
		}
		cubes = new ContentCube[contentCode.length];
		int distances[] = computeSegmentDistances(contentCode);
		for (int l = 0; l < contentCode.length; l++) {
			cubes[l] = contentCode[l];
			// Negative distances are flipped to positive and passed with true, marking them as
			// reductions for the reloader.
			if (distances[l] < 0) {
				distances[l] *= -1;
				((CarpetReloader) cubeStates.get(contentCode[l])).update(distances[l], true);
			} else {
				((CarpetReloader) cubeStates.get(contentCode[l])).update(distances[l], false);
			}
		}
		loading = false;
	}

	@Override
	public synchronized boolean containsPoint(Position3D position3d, boolean force) {
		// A null or invalid position returns false without touching any state.
		if (position3d == null || !position3d.valid) {
			return false;
		}

		// busy is cleared first; a reload below sets it again.
		refresh();
		System.currentTimeMillis();
		this.position = position3d;
		this.matched = false;
		if (cubesChanged) {
			// With the worker alive, the changed flag stays set and true is returned without
			// loading.
			if (isDeferred()) {
				return true;
			}
			matched = loadCarpets();
			force = true;
		}
		if (!cubesChanged && cubes != null) {
			for (ContentCube contentCube : cubes) {
				CarpetReloader reloader = (CarpetReloader) cubeStates.get(contentCube);
				// Each reloader finds its cell at scale 1.0 and is set back to the configured
				// scale afterwards; a null cell skips this reloader.
				CarpetReloader.setScale(reloader, 1.0F);

				if (!reloader.isActivated() || force) {
					int[] cell = reloader.findCell();
					if (cell == null) {
						continue;
					}
					// While deferred, a level within one of the last level is replaced by it, so
					// needsUpdate sees the last level for a one-level step.
					if (isDeferred() && Math.abs(cell[2] - CarpetReloader.getLastLevel(reloader)) <= 1) {
						cell[2] = CarpetReloader.getLastLevel(reloader);
					}
					if (reloader.needsUpdate(force, cell)) {
						CarpetReloader.setScale(reloader, scale);
						// Deferred: marks the cubes changed and returns before the flag would be
						// cleared at the end.
						if (isDeferred()) {
							cubesChanged = true;
							markBusy();
							return true;
						}
						matched = loadCarpets();
						markBusy();
						position = position3d;
						break;
					}
				}

				CarpetReloader.setScale(reloader, scale);
			}
		}

		if (matched || cubesChanged) {
			ConfigManager.store.notifyChange(STRINGS[12]);
		} else {
			refresh();
		}

		cubesChanged = false;

		return matched;
	}

	/** With the worker running, reloading is left to it. */
	private boolean isDeferred() {
		return worker != null && worker.isAlive();
	}

	public void markBusy() {
		busy = true;
	}

	@Override
	public boolean doInitialize() {
		loadConfig();
		return true;
	}

	// derives a direction code from the movement since the oldest recorded fix
	public short directionCode() {
		// sampling keeps recordFix from changing the ring while it is read; an empty history
		// yields 1.
		sampling = true;
		short index = historyIndex;
		if (index == -1) {
			sampling = false;
			return 1;
		}
		// Starting after the newest slot reaches the oldest filled one; slots whose x is 0.0 count
		// as empty and are skipped.
		historyIndex = (short) (index + 1);
		historyIndex %= history.length;
		while (true) {
			if (history[historyIndex][0] != 0.0F) {
				lastOffset[0] -= history[historyIndex][0];
				lastOffset[1] -= history[historyIndex][1];
				// Displacement from oldest to newest fix in degrees, between -180 and 180; the
				// history is then emptied.
				double d1 = Math.atan2(lastOffset[1], lastOffset[0]) / 6.283185307179586 * 360.0;
				history = new float[20][2];
				historyIndex = -1;
				sampling = false;

				// Eight 45-degree sectors map to codes ±1 to ±4: (1,1) gives 45 and so 2, a single
				// fix gives (0,0), angle 0 and so -1, and exactly ±180 falls through to 1.
				if (d1 >= -45.0 && d1 < 0.0) {
					return 1;
				}
				if (d1 >= 0.0 && d1 < 45.0) {
					return -1;
				}
				if (d1 >= 45.0 && d1 < 90.0) {
					return 2;
				}
				if (d1 >= 90.0 && d1 < 135.0) {
					return -2;
				}
				if (d1 >= 135.0 && d1 < 180.0) {
					return 3;
				}
				if (d1 <= -135.0 && d1 > -180.0) {
					return -3;
				}
				if (d1 >= -135.0 && d1 < -90.0) {
					return 4;
				}
				if (d1 >= -90.0 && d1 < -45.0) {
					return -4;
				}
				return 1;
			}
			historyIndex++;
			historyIndex %= history.length;
		}
	}

	public void loadConfig() {
		// Each setting is read as text with a default and then parsed; a malformed value throws
		// NumberFormatException out of doInitialize.
		String s = ConfigManager.store.getOrDefault(STRINGS[9], STRINGS[8]);
		maxAge = Long.parseLong(s);
		s = ConfigManager.store.getOrDefault(STRINGS[5], STRINGS[3]);
		scale = Float.parseFloat(s);
		// Stored as a percentage, so 70 becomes 0.7.
		scale *= 0.01F;

		s = ConfigManager.store.getOrDefault(STRINGS[11], STRINGS[10]);
		defaultDistance = Integer.parseInt(s);
		// totalDistance restarts at the configured default.
		totalDistance = defaultDistance;

		String property = STRINGS[4];
		String listenerClass = STRINGS[7];
		// Three listeners are registered in turn, each holding this locator.
		ConfigManager.store.putChecked(property, listenerClass, new CarpetPositionListener(this));

		property = STRINGS[0];
		listenerClass = STRINGS[6];
		ConfigManager.store.putChecked(property, listenerClass, new CarpetSizeListener(this));

		property = STRINGS[2];
		listenerClass = STRINGS[1];
		ConfigManager.store.putChecked(property, listenerClass, new CarpetIndexListener(this));
	}

	@Override
	public boolean doStart() {
		stopped = false;
		cancelled = false;
		busy = false;
		// A new worker is created on each start, after the flags are reset.
		worker = new ReloadThread(this);
		worker.start();

		return true;
	}

	@Override
	public void doStop() {
		// cancelled ends any running loadCarpets pass loop before the worker is interrupted and
		// joined for up to 10 seconds.
		stopped = true;
		cancelled = true;
		Thread worker = this.worker;
		if (worker != null) {
			worker.interrupt();
			try {
				this.worker.join(10000L);
			} catch (Exception e) {
				// If the join itself is interrupted, the worker is interrupted once more without
				// waiting.
				this.worker.interrupt();
			}
		}
		// cancelled is cleared so later loads can run; the worker field keeps the old thread,
		// which isDeferred treats as inactive once it has ended.
		cancelled = false;
	}
}
