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
		LabelSet ls0 = new LabelSet(owner);
		ls0.setTitle(strings[6]);
		ls0.setSummary(ConfigReader.instance.getOrDefault(ls0.getTitle(), Keys.FALSE_TEXT));
		ls0.setSource(Keys.FALSE_TEXT);
		entries.add(ls0);
		ls0 = new LabelSet(owner);
		ls0.setTitle(strings[10]);
		ls0.setSummary(ConfigReader.instance.getOrDefault(ls0.getTitle(), ""));
		ls0.setSource(strings[5]);
		entries.add(ls0);
		ls0 = new LabelSet(owner);
		ls0.setTitle(strings[11]);
		ls0.setSummary(ConfigReader.instance.getOrDefault(ls0.getTitle(), strings[7]));
		ls0.setSource(strings[3]);
		entries.add(ls0);
		final String s = ConfigReader.instance.get(strings[4]);
		if(null != s) {
			ls0 = new LabelSet(owner);
			ls0.setTitle(strings[9]);
			ls0.setSummary(ConfigReader.instance.getOrDefault(ls0.getTitle(), strings[8]));
			ls0.setSource(s);
			entries.add(ls0);
		}
	}

	private void saveState() {
		for(final LabelSet es: entries) {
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
		if(millis - lastTime > maxGap) {
			saveState();
			page = pageIdx;
			lastTime = millis;
		}
		return page;
	}
}
