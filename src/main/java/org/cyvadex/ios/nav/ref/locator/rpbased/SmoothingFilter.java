package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;

public class SmoothingFilter {
	public static final String[] strings;
	public float smoothed;
	public float weight;
	public float divisor;
	public long lastUpdate;
	public long intervalMillis;
	public float offset;
	public static final Logger logger;

	public SmoothingFilter() {
		this.weight = Float.parseFloat(SmoothingFilter.strings[1]);
		this.divisor = this.weight + 1.0f;
		this.lastUpdate = System.currentTimeMillis();
		this.intervalMillis = Long.parseLong(SmoothingFilter.strings[3])
				* Long.parseLong(ConfigManager.store.getWithDefault(
						SmoothingFilter.strings[6], SmoothingFilter.strings[7])) / 1000L;

		ConfigManager.store.putChecked(
				SmoothingFilter.strings[5], "",
				new FloatSettingListener(this));
		ConfigManager.store.putChecked(SmoothingFilter.strings[4],
				SmoothingFilter.strings[3], new TimeoutOptionHandler(this));
		ConfigManager.store.putChecked(SmoothingFilter.strings[2],
				SmoothingFilter.strings[1],
				new CounterOptionHandler(this));
	}

	private void applyOffset(float offset) {
		if (Math.abs(offset) > 13.0f) {
			return;
		}
		this.offset += offset;
		ConfigManager.store.putProperty(SmoothingFilter.strings[0],
				Float.toString(this.offset));
	}

	public final float filter(float value) {
		this.smoothed = (this.smoothed * this.weight + value) / this.divisor;
		if (System.currentTimeMillis() - this.lastUpdate > this.intervalMillis) {
			this.lastUpdate = System.currentTimeMillis();
			this.applyOffset(this.smoothed);
		}
		return this.smoothed;
	}

	public static long getIntervalMillis(final SmoothingFilter smoothingFilter) {
		return smoothingFilter.intervalMillis;
	}

	public static void setIntervalMillis(
			final SmoothingFilter smoothingFilter, final long intervalMillis) {
		smoothingFilter.intervalMillis = intervalMillis;
	}

	public static void setDivisor(final SmoothingFilter smoothingFilter,
			final float divisor) {
		smoothingFilter.divisor = divisor;
	}

	public static float getWeight(final SmoothingFilter smoothingFilter) {
		return smoothingFilter.weight;
	}

	public static void setWeight(final SmoothingFilter smoothingFilter,
			final float weight) {
		smoothingFilter.weight = weight;
	}

	public static void setOffset(final SmoothingFilter smoothingFilter,
			final float offset) {
		smoothingFilter.offset = offset;
	}

	public static Logger getLogger() {
		return SmoothingFilter.logger;
	}

	// Decodes the string table.
	static {
		final String[] z2 = new String[8];
		int i = 0;
		int n = -1;
		String s = "";
		final String[] array = z2;
		final int n2 = 0;
		String s6;
		while (true) {
			final char[] charArray = s.toCharArray();
			final int length2 = charArray.length;
			for (int j = 0; j < length2; ++j) {
				final char c = charArray[j];
				char c2 = '\0';
				switch (j % 5) {
				case 0: {
					c2 = '\u0001';
					break;
				}
				case 1: {
					c2 = 'Q';
					break;
				}
				case 2: {
					c2 = ',';
					break;
				}
				case 3: {
					c2 = '}';
					break;
				}
				default: {
					c2 = '\t';
					break;
				}
				}
				charArray[j] = (char) (c ^ c2);
			}
			s6 = new String(charArray).intern();
			switch (n) {
			default: {
				array[n2] = s6;
				s = "";
				n = 0;
				i = 1;
				continue;
			}
			case 0: {
				array[i] = s6;
				s = "";
				n = 1;
				i = 2;
				continue;
			}
			case 1: {
				array[i] = s6;
				s = "";
				n = 2;
				i = 3;
				continue;
			}
			case 2: {
				array[i] = s6;
				s = "";
				n = 3;
				i = 4;
				continue;
			}
			case 3: {
				array[i] = s6;
				s = "";
				n = 4;
				i = 5;
				continue;
			}
			case 4: {
				array[i] = s6;
				s = "";
				n = 5;
				i = 6;
				continue;
			}
			case 5: {
				array[i] = s6;
				s = "";
				n = 6;
				i = 7;
				continue;
			}
			case 6: {
				array[i] = s6;
				strings = array;
				logger = Logger.getLogger(SmoothingFilter.class);
				break;
			}
			}
			break;
		}
	}
}
