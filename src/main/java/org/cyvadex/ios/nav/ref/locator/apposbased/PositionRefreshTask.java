package org.cyvadex.ios.nav.ref.locator.apposbased;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cyvadex.ios.common.conf.Checkable;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.pos.Position3D;

public class PositionRefreshTask implements Runnable {
	
	public boolean stopRequested;

	public boolean hasEntries;

	public final MacPositionNavigator navigator;
	
	public List<Checkable> pending;

	public static final String [] strings;
	static {
		String[] values = new String[5];
		String substring = "";
		int substringIndex = -1;
		int stringIdx = 0;

		while (true) {
			char[] data = substring.toCharArray();
			for (int i = 0, len = data.length; i < len; i++) {
				char ch = data[i];
				ch = (char) (ch ^ (i % 5 == 0 ? 'J' : i % 5 == 1 ? '\u000B' : i % 5 == 2 ? '\r' : i % 5 == 3 ? 'V' : 'j'));
				data[i] = ch;
			}

			String value = new String(data).intern();
			switch (substringIndex) {
			case 0:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 1;
				stringIdx = 2;
				continue;
			case 1:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 2;
				stringIdx = 3;
				continue;
			case 2:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 3;
				stringIdx = 4;
				continue;
			case 3:
				values[stringIdx] = value;
				strings = values;
				break;
			default:
				substring = "";
				values[stringIdx] = value;
				substringIndex = 0;
				stringIdx = 1;
				continue;
			}
			break;
		}
	}

	public PositionRefreshTask(MacPositionNavigator navigator) {
		
		super();
		
		this.navigator = navigator;
		this.pending = new ArrayList<Checkable>();
	}

	/**
	 * @param stopRequested the stopRequested to set
	 */
	public static void setStopRequested(PositionRefreshTask task, boolean stopRequested) {
		
		task.stopRequested = stopRequested;
	}

	public void pruneEntries() {
		boolean debugEnabled = MacPositionNavigator.flag;
		if (MacPositionNavigator.getLog().isInfoEnabled()) {
			MacPositionNavigator.getLog().info(strings[0]);
		}

		// entries that could not be applied stay pending for the next pass
		List<Checkable> unchecked = new ArrayList<Checkable>();
		Iterator<Checkable> iter = this.pending.iterator();
		if (debugEnabled || iter.hasNext()) {
			do {
				Checkable checkable = iter.next();
				if (!checkable.isReady()) {
					unchecked.add(checkable);
				}
			} while (iter.hasNext());
		}

		this.pending = unchecked;
		
		if (this.pending.size() > 0) {
			long now = System.currentTimeMillis();
			this.navigator.waitRemaining(now);
			MacPositionNavigator.getLog().info(strings[2]);
		}
		boolean infoEnabled = MacPositionNavigator.getLog().isInfoEnabled();
		if (infoEnabled) {
			MacPositionNavigator.getLog().info(strings[1]);
		}
	}

	
	@Override
	public void run() {
		boolean debugEnabled = MacPositionNavigator.flag;

		MacPositionNavigator.getLog().info(strings[4]);
		
		MacPositionNavigator.getPositionEngine(this.navigator).reset();

		if (!debugEnabled && this.stopRequested) {
			return;
		}

		boolean stop;
		do {
			this.hasEntries = this.pending.size() > 0;
			MacPositionNavigator.getLog().info(strings[3]);
			if (MacPositionNavigator.getCurrentPosition(this.navigator) == null) {
				if (MacPositionNavigator.getLastPosition(this.navigator) != null) {
					MacPositionNavigator.setCurrentPosition(this.navigator,
							MacPositionNavigator.getLastPosition(this.navigator));
					if (debugEnabled) {
						MacPositionNavigator.setCurrentPosition(this.navigator,
								MacPositionNavigator.getDefaultPosition(this.navigator));
					}
				} else {
					MacPositionNavigator.setCurrentPosition(this.navigator,
							MacPositionNavigator.getDefaultPosition(this.navigator));
				}
			}

			while (true) {
				if (!this.hasEntries) {
					stop = this.stopRequested;
					if (debugEnabled) {
						break;
					}
					if (!stop) {
						long now = System.currentTimeMillis();
						this.navigator.waitRemaining(now);
						
						Position3D locatePosition = this.navigator.computeWeightedPosition(MacPositionNavigator.getMeasurementSource(this.navigator).fetchPack(true));
						if (locatePosition == null) {
							this.navigator.updatePosition((Position3D) null);
							
							if (!debugEnabled)
								continue;
						}
						locatePosition.site = ModelGlobals.LocationRing.getSite();
						MacPositionNavigator.getPositionEngine(this.navigator).update(locatePosition);
						
						this.navigator.updatePosition(MacPositionNavigator.getPositionEngine(this.navigator).getPosition());
						continue;
					}
				}
				// pending configuration entries are applied before the next pass
				this.pruneEntries();
				stop = this.stopRequested;
				break;
			}
		} while (!stop);
	}	
}
