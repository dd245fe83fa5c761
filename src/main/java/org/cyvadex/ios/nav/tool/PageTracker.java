/*
 * Tracks a page index and swaps labelled values in and out of the shared ConfigReader as the index
 * moves one step at a time. Each LabelSet's title is a config key, its source is written on save
 * and its summary is written back on restore. In updatePage, one step forward restores, one step
 * back saves only after more than maxGap ms since the last accepted call, and any other call just
 * refreshes the time.
 */
package org.cyvadex.ios.nav.tool;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigReader;

public class PageTracker {
	public static final String[] strings;

	public int page;
	public long lastTime;
	public final List<LabelSet> entries;
	public final long          maxGap;
	
	public final NavSamplingService owner;

	static {
		// Each character is XORed with a key chosen by its index modulo 5, so the key repeats
		// every five characters, and each result is interned.
		final String[] src = { "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[src.length];
		for(int n = 0; n < src.length; ++n) {
			char[] c = src[n].toCharArray();
			int i = 0;
			for(final int length = c.length; length > i; ++i) {
				final char val = c[i];
				final int key = i % 5;
				c[i] = (char) (val ^ (key != 0 ? (key != 1 ? (key != 2 ? (key != 3 ? 76 : 106) : 48) : 67) : 40));
			}
			strings[n] = new String(c).intern();
		}
	}
	
	public PageTracker(NavSamplingService owner, long l) {
		this.owner = owner;
		maxGap = l;
		entries = new ArrayList<LabelSet>();
		LabelSet labelSet = new LabelSet(owner);
		labelSet.setTitle(strings[6]);
		labelSet.setSummary(ConfigReader.instance.getOrDefault(labelSet.getTitle(), Keys.FALSE_TEXT));
		labelSet.setSource(Keys.FALSE_TEXT);
		entries.add(labelSet);
		labelSet = new LabelSet(owner);
		labelSet.setTitle(strings[10]);
		labelSet.setSummary(ConfigReader.instance.getOrDefault(labelSet.getTitle(), ""));
		labelSet.setSource(strings[5]);
		entries.add(labelSet);
		labelSet = new LabelSet(owner);
		labelSet.setTitle(strings[11]);
		labelSet.setSummary(ConfigReader.instance.getOrDefault(labelSet.getTitle(), strings[7]));
		labelSet.setSource(strings[3]);
		entries.add(labelSet);
		// The fourth entry is added only when the config holds a value for this key, and that
		// value becomes the entry's source.
		final String s = ConfigReader.instance.get(strings[4]);
		if(null != s) {
			labelSet = new LabelSet(owner);
			labelSet.setTitle(strings[9]);
			labelSet.setSummary(ConfigReader.instance.getOrDefault(labelSet.getTitle(), strings[8]));
			labelSet.setSource(s);
			entries.add(labelSet);
		}
	}

	private void saveState() {
		for(final LabelSet es: entries) {
			// Reading the summary before overwriting the key keeps the prior config value, so
			// restoreState can write it back later.
			es.setSummary(ConfigReader.instance.get(es.getTitle()));
			ConfigReader.instance.set(es.getTitle(), es.getSource());
		}
		NavSamplingService.getLog(owner).info(strings[0]);
	}

	public static void restoreStateOf(PageTracker pt) { pt.restoreState(); }
	
	private void restoreState() {
		for(final LabelSet es: entries) {
			ConfigReader.instance.set(es.getTitle(), es.getSummary());
		}
		NavSamplingService.getLog(owner).info(strings[2]);
	}

	public synchronized int updatePage(int pageIdx, long millis) {
		switch(page - pageIdx) {
			case -1:
				restoreState();
				page = pageIdx;
				lastTime = millis;
				return page;
			case 0:
				lastTime = millis;
				return page;
			case 1:
				// one page back: state is only saved after a long enough gap
				break;
			default:
				lastTime = millis;
				return page;
		}
		NavSamplingService.getLog(owner).info(
							new StringBuilder(
									strings[1])
									.append(millis - lastTime)
									.append(" ")
									.append(maxGap).toString());
		System.out.println(
				new StringBuilder(
						strings[1])
						.append(millis - lastTime)
						.append(" ")
						.append(maxGap).toString());
		// The comparison is strict, so a gap equal to maxGap does not save, and lastTime is kept
		// so the gap goes on growing. Example: with lastTime 1000, maxGap 500 and millis 1600 the
		// gap is 600, so state is saved and page moves back.
		if(millis - lastTime > maxGap) {
			saveState();
			page = pageIdx;
			lastTime = millis;
		}
		return page;
	}
}
