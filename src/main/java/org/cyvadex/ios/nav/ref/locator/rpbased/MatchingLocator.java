package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.ref.Fingerprint;
import org.cyvadex.ios.nav.ref.ReferencePoint;
import org.cyvadex.ios.nav.tool.Sequencer;

public class MatchingLocator extends AbstractLocator implements
		PositionSource {
	public static final String[] strings;
	public Sequencer matcher;
	public static final Logger log;

	public MatchingLocator(
			final DivReferencePointNavigator referencePointNavigator,
			final PointLocator positionTracker,
			final WifiPositioner measurementLoader) {
		super(referencePointNavigator, positionTracker, measurementLoader);
	}

	@Override
	public ReferencePoint findNeighbor(ReferencePoint point) {
		return this.findNeighborWith(point, null);
	}

	@Override
	public ReferencePoint findNeighborWith(ReferencePoint point, Object[] data) {
		MeasurementPack pack = null;

		// Load data
		if (data == null) {
			pack = this.deviceSource.nextPack();
		} else {
			try {
				pack = (MeasurementPack) data[0];
				this.referenceStore = (Fingerprint) data[1];
			} catch (ClassCastException e) {
				return null;
			}
		}

		// Sleep
		long time = System.currentTimeMillis();
		this.sleepRemaining(time, this.startTime);

		ReferencePoint nearPoint = null;

		if (pack != null) {
			nearPoint = this.matcher.findReferencePoint(pack,
					this.referenceStore);

			if (nearPoint != null) {
				nearPoint.timestamp = System.currentTimeMillis();
				return nearPoint;
			}
		}

		return null;
	}

	@Override
	public void setListener(Fingerprint db) {
		this.matcher.load(db);
		this.referenceStore = db;
	}

	@Override
	public boolean isReady() {
		this.applyListeners();

		// Instantiate matcher
		this.matcher = new Sequencer();

		// Register components
		this.registerSetting(new String[] { MatchingLocator.strings[1],
				MatchingLocator.strings[3] }, new LocatorConfigHandler(this));
		this.registerSetting(new String[] { MatchingLocator.strings[0],
				MatchingLocator.strings[2] }, new LongFieldSetter(this));

		return super.isReady();
	}

	// Decodes the string table.
	static {
		final String[] z2 = new String[4];
		int i = 0;
		int n = -1;
		String s = "";
		final String[] array = z2;
		final int n2 = 0;
		String s4;
		while (true) {
			final char[] charArray = s.toCharArray();
			final int length2 = charArray.length;
			for (int j = 0; j < length2; ++j) {
				final char c = charArray[j];
				char c2 = '\0';
				switch (j % 5) {
				case 0: {
					c2 = '\u0003';
					break;
				}
				case 1: {
					c2 = 'z';
					break;
				}
				case 2: {
					c2 = 'G';
					break;
				}
				case 3: {
					c2 = '&';
					break;
				}
				default: {
					c2 = ',';
					break;
				}
				}
				charArray[j] = (char) (c ^ c2);
			}
			s4 = new String(charArray).intern();
			switch (n) {
			default: {
				array[n2] = s4;
				s = "";
				n = 0;
				i = 1;
				continue;
			}
			case 0: {
				array[i] = s4;
				s = "";
				n = 1;
				i = 2;
				continue;
			}
			case 1: {
				array[i] = s4;
				s = "";
				n = 2;
				i = 3;
				continue;
			}
			case 2: {
				array[i] = s4;
				strings = array;
				log = Logger.getLogger(MatchingLocator.class);
				break;
			}
			}
			break;
		}
	}
}
