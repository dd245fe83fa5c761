/*
 * Resolves a position by chaining position estimators on two levels and records the outcome as a
 * mode. doInitialize fills the primary and secondary lists from two configured code lists via
 * context.findSite. execute then runs up to two cycles. Each estimator is fed the latest result,
 * every estimator that produced a result is added to the context, and the cancelled flag is
 * checked between steps.
 */
package org.cyvadex.ios.nav.ref.locator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;

public class NavLocator extends LocatorStep {

	public static final String[] strings;
	public static final Logger thisLog;

	public List<PositionEstimator> primaryLocators;
	public List<PositionEstimator> secondaryLocators;

	public NavLocator(LocationHost host) {
		super(host);
		primaryLocators = new ArrayList<PositionEstimator>();
		secondaryLocators = new ArrayList<PositionEstimator>();
		// Modes written when execution ends without a valid position (firstLevel) or with one
		// (secondLevel).
		firstLevel = 1;
		secondLevel = 2;
	}

	public short firstLevel;
	public short secondLevel;

	@Override
	public void execute() {
		completed = false;
		Position3D current = context.getPosition();
		// A current position whose site is Site.getUnset() counts as no starting position.
		Position3D anchor = current != null && current.site == Site.getUnset() ? null : current;
		Position3D candidate = null;
		Position3D lastSecondary = null;

		cycles:
		for (int cycle = 0; cycle < 2; cycle++) {
			thisLog.debug(strings[4]);
			for (int index = 0; index < primaryLocators.size(); index++) {
				if (cancelled) {
					break cycles;
				}
				PositionEstimator estimator = primaryLocators.get(index);
				if (!estimator.isInitialized()) {
					estimator.initialize();
				}
				if (cancelled) {
					break cycles;
				}
				Position3D estimate = estimator.updateWith(anchor);
				if (estimate != null) {
					Position3D copy = new Position3D(estimate);
					if (copy.valid) {
						candidate = new Position3D(copy);
					}
					if (cancelled) {
						anchor = copy;
						break cycles;
					}
					context.add(estimator);
					anchor = copy;
					continue;
				}
				if (lastSecondary == null) {
					// a primary locator without a result ends the primary level
					break;
				}
				// In the second cycle, a missing primary result falls back to the first cycle's
				// secondary result and the loop moves on to the next primary locator.
				anchor = lastSecondary;
			}
			// a valid position from the primary level is final
			if (candidate != null && candidate.valid) {
				anchor = candidate;
				break cycles;
			}
			thisLog.debug(strings[2]);
			Position3D previousCandidate = candidate;
			// Only the first secondary locator returning a result is used. Example: in cycle 0,
			// primary A gives an invalid estimate and B gives null, so the candidate stays null.
			// Secondary S then returns P and the anchor becomes P. Cycle 1 feeds P to A, and a
			// valid estimate from A ends the loop.
			for (int index = 0; index < secondaryLocators.size(); index++) {
				if (cancelled) {
					anchor = candidate;
					break cycles;
				}
				PositionEstimator estimator = secondaryLocators.get(index);
				if (!estimator.isInitialized()) {
					estimator.initialize();
				}
				if (cancelled) {
					anchor = candidate;
					break cycles;
				}
				lastSecondary = estimator.updateWith(candidate);
				if (lastSecondary != null) {
					candidate = new Position3D(lastSecondary);
					context.add(estimator);
					lastSecondary = candidate;
					break;
				}
			}
			anchor = candidate;
			// The secondary result survives only as the anchor; candidate reverts so the next
			// cycle's validity test judges primary results alone.
			candidate = previousCandidate;
		}
		//assign obtained position
		if (cancelled && !completed) {
			completed = false;
			setMode((short) 0);
		}
		else if (anchor == null || !anchor.valid) {
			setMode(firstLevel);
		}
		else {
			setMode(secondLevel);
		}
		thisLog.info(strings[3]);
	}

	@Override
	public final void setMode(short newMode) {
		state = newMode;
	}

	@Override
	public boolean doInitialize() {
		{
			String[] codes = splitTokens(ConfigManager.store.getProperty(strings[1]));
			// Nothing is added when the property yields no tokens or there is no context, and
			// empty tokens are skipped.
			if (codes != null && context != null) {
				int ix = 0;
				for (int sz = codes.length; ix < sz; ix++) {
					String c = codes[ix];
					if (!c.equals("")) {
						primaryLocators.add(context.findSite(c));
					}
				}
			}
		}
		{
			String[] codes = splitTokens(ConfigManager.store.getProperty(strings[0]));
			if (codes != null && context != null) {
				int ix = 0;
				for (int sz = codes.length; ix < sz; ix++) {
					String c = codes[ix];
					if (!c.equals("")) {
						secondaryLocators.add(context.findSite(c));
					}
				}
			}
		}
		// Always reports success, even with both lists empty.
		return true;
	}

	static {
		// decodes the obfuscated string table
		String[] encoded = { "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int slot = pos % 5;
				chars[pos] = (char) (chars[pos] ^ (slot == 0 ? 88 : slot == 1 ? 13 : slot == 2 ? 30 : slot == 3 ? 31 : 35));
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
		thisLog = Logger.getLogger(NavLocator.class);
	}
}
