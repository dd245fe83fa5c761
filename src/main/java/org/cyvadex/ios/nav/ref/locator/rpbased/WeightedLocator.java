package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.AttributeRegistry;
import org.cyvadex.ios.nav.pos.AttributeStore;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 * Weighted centroid locator. The position is the mean of the best ranked
 * reference points, each weighted by the inverse square of its score
 * distance to the best candidate. Candidates are taken in ranking order
 * until the first one that is rejected or scores above the scaled best score.
 */
public class WeightedLocator extends AbstractRefLocator {
	
	public org.cyvadex.ios.nav.dev.WifiPositioner device;

	/** List of listeners that receive the candidate set of each location */
	public final List<ResultFilter> listeners = new ArrayList<ResultFilter>();

	public org.cyvadex.ios.nav.pos.Profile weightKey;
	public org.cyvadex.ios.nav.pos.Profile pointsKey;
	
	public static final String[] strings;
	static {
		String[] tmp = new String[3];
		int n = -1;
		String s = "";
		while (true) {
			char[] chars = s.toCharArray();
			for (int i = 0; i < chars.length; ++i) {
				char c = chars[i];
				int r = i % 5;
				chars[i] = (char) (c ^ (r == 0 ? 3 : r == 1 ? 55 : r == 2 ? 95 : r == 3 ? 108 : 39));
			}
			String decoded = new String(chars).intern();
			switch (n) {
				default: {
					s = "";
					n = 0;
					tmp[0] = decoded;
					continue;
				}
				case 0: {
					s = "";
					n = 1;
					tmp[1] = decoded;
					continue;
				}
				case 1:
					tmp[2] = decoded;
			}
			break;
		}
		strings = tmp;
	}
	
	public static final Logger log = Logger.getLogger(WeightedLocator.class);
	
	public WeightedLocator() {
		super();
		initServices();
	}

	private void storeWeights(Position3D 
			sol, int useful, Candidate[] all, float min) {
		
		boolean bl = AbstractRefLocator.instanceCounter != 0;
		
		if (useCache) {
			if (device != null) {
				float low = 
					config.getThreshold() * 3.75f - 47.5f;
				if (low < 4)
					low = 4;
				float high = low * 5;
				// Weight depends on confidence and quality
				float maxAvg = 0;
				/* Average distance between all pairs of used candidates. */
				if (useful > 1) {
					float sum = 0;
					int count = 0;
					int i = 0;
					if (bl || i < useful - 1) {
						do {
							Position3D x = all[i].getPoint();
							int j = i + 1;
							if (bl || j < useful) {
								do {
									count ++;
									sum += x.distance(all[j].getPoint(), 2.0F);
									j++;
								} while (j < useful);
							}
							i++;
						} while (i < useful - 1);
					}
					maxAvg = sum / count;
				}
				float qualityFactor =
					(!bl && maxAvg < low) ? 1 :
					(!bl && maxAvg > high) ? 0 :
					(1 - maxAvg / high);

				/* Relative margin of the mean candidate score below the
				 * threshold.
				 */
				float confidenceFactor = 
					(config.getThreshold() - min) / 
					config.getThreshold();
				
				float wt = (float) 
					Math.pow(
						Math.pow(device.getConfidence(), 2) *
						Math.pow(confidenceFactor, 0.5) *
						Math.pow(qualityFactor, 1.5),
					0.25);
				
				AttributeStore attrs = new AttributeStore(sol);
				sol.attributes = attrs;
				attrs.setValue(weightKey, wt);
				attrs.setValue(pointsKey, all);
			}
		}
	}

	private void notifyListeners(
			Candidate[] all, MeasurementPack t) {
	
		boolean bl = AbstractRefLocator.instanceCounter != 0;
		Iterator<ResultFilter> iter = listeners.iterator();
		if (bl | iter.hasNext())
			do
				iter.next().filter(all, t);
			while (iter.hasNext());
	}

	/**
	 * Looks up the positioning device and the event bus, and resolves the
	 * attribute keys used to store the weights.
	 */
	private void initServices() {
		device = (org.cyvadex.ios.nav.dev.WifiPositioner)
				org.cyvadex.ios.common.RegistryHub.
				find(org.cyvadex.ios.nav.dev.WifiPositioner.class);
		org.cyvadex.ios.nav.startup.ProviderEventBus eventBus = 
				(org.cyvadex.ios.nav.startup.ProviderEventBus)
			org.cyvadex.ios.common.RegistryHub.
				find(org.cyvadex.ios.nav.startup.ProviderEventBus.class);
		if (useDebug)
			if (eventBus != null) {
				eventBus.post( this, strings[0]);
			}
		if (useCache) {
			weightKey = AttributeRegistry.
				instance.attributeByName(strings[2]);
			pointsKey = AttributeRegistry.
				instance.attributeByName(strings[1]);
		}
	}

	/**
	 * Estimates the position as the weighted centroid of the best ranked
	 * candidates. Returns null when no usable candidate was found.
	 */
	@Override
	public final Position3D locate(
			MeasurementPack meas, ReferencePoint[] points) {

		int counter = AbstractRefLocator.instanceCounter;
		boolean bl = counter != 0;
		Candidate[] ranked = config.selectCandidates(meas,
				points, running);
		Position3D result = null;
		boolean empty = ranked == null || ranked.length == 0;
		if (empty) {
			addPoint(null);
		}
		if (bl || !empty) {
			addPoint(ranked[0].getPoint());
			Site site = ranked[0].getPoint().site;
			
			/* If the best candidate has no site, no finite score or is
			 * rejected, do not go on.
			 */
			if (site != null && !Float.isInfinite(ranked[0].getScore())
					&& !config.accept(ranked[0])) {
				// Do the linear combination of geometries.
				float max = ranked[0].getScore() * scale;
				result = new Position3D(site);
				float wtSum = 0;
				float scoreSum = 0;
				int useful = 0;
				boolean enter = bl;
				// Select neighborhood candidates in ranking order
				selection: while (true) {
					float distance = 0;
					boolean finished;
					if (enter || useful < ranked.length) {
						distance = ranked[useful].getScore();
						finished = false;
					} else {
						finished = true;
					}
					while (true) {
						if (finished) {
							// Store result
							result.x /= wtSum;
							result.y /= wtSum;
							result.z /= wtSum;
							distance = scoreSum / useful;
							if (!bl) {
								result.valid = true;
								
								if (useDebug)
									notifyListeners(ranked, meas);
								
								storeWeights(result, useful, ranked, distance);
								break selection;
							}
							finished = false;
						} else {
							// Select valid entries from neighborhood.
							if (!Float.isInfinite(distance)
									&& !(distance > max)
									&& (bl || !config.accept(ranked[useful]))) {
								scoreSum += distance;
								// Weight is highest for nearby points, less for 
								// distant ones.
								float weight = (float)
									(1 / Math.pow(distance - ranked[0].getScore() + 1, 2));
								wtSum += weight;
								// Add value to the weighted center of gravity.
								ReferencePoint p = ranked[useful].getPoint();
								result.x += p.x * weight;
								result.y += p.y * weight;
								result.z += p.z * weight;
								useful++;
								enter = false;
								break;
							}
							finished = true;
						}
					}
				}
			}
		}
		if (AbstractService.instanceCount != 0)
			AbstractRefLocator.instanceCounter = counter + 1;
		return result;
	}

	public final boolean addListener(
			ResultFilter subscriber) {

		return listeners.add(subscriber);
	}


}
