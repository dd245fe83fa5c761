/*
 * Tracks the nearest reference point between calls and keeps a candidate list of reference points
 * that lie inside a box around it. covers must run first: it derives thresholds from searchRange,
 * copies the space's points into two lists sorted by the x and y comparators, and clears the
 * tracking state. Each findNearest call picks the closest point and compares it with the previous
 * one to choose a movement state. It then shifts the box by that movement and extends the
 * candidates by scanning the sorted lists from stored edge indexes, or rebuilds them around the
 * point. findNearestK builds a fresh list from a box scaled by k.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.Fingerprint;
import org.cyvadex.ios.nav.ref.ReferencePoint;

public class ReferencePointTracker implements PointLocator 
{
	/**
	 * When true, computeDeltas treats every move as a jump and forces a full rebuild (state 9).
	 */
	public boolean locked;
	public ReferencePoint lastPoint;
	public Fingerprint referenceSet;
	/**
	 * Shared result list: findNearest returns this same object rather than a copy, so later calls
	 * change what earlier callers hold. It stays null until the first rebuild.
	 */
	public List<ReferencePoint> candidates;

	/**
	 * Scanned by the y collectors; the scans stop at the first point past the box edge, so they
	 * rely on ascending y order. The two edge indexes below mark the candidate span in this list.
	 */
	public List<ReferencePoint> sortedByY;
	public int xForwardIndex;
	public int xBackwardIndex;

	/**
	 * Scanned by the x collectors under the same early-stop rule in ascending x order; the y-named
	 * indexes above hold the edges in sortedByY, and the x-named ones hold the edges in this list.
	 */
	public List<ReferencePoint> sortedByX;
	public int yForwardIndex;
	public int yBackwardIndex;

	public float minX;
	public float maxX;
	public float minY;
	public float maxY;
	public float minZ;
	public float maxZ;
	/**
	 * Movement code: 0 means no move past the threshold, so nothing is recomputed; 9 rebuilds
	 * around the point; 5 and 6 are x moves; 7 and 8 are y moves; 1 to 4 are diagonal.
	 */
	public int state;
	public float deltaX;
	public float deltaY;
	public float deltaZ;
	/**
	 * Set by covers to searchRange / 30, so a searchRange of 15 gives a threshold of 0.5 and a
	 * negStepThreshold of -0.5.
	 */
	public float stepThreshold;
	public float negStepThreshold;
	/**
	 * Half-height of the candidate box in z.
	 */
	public float zRange;
	/**
	 * Half-width of the box in x and y. covers reads it only once, so a later change does not
	 * reach the thresholds or distanceLimit until covers runs again.
	 */
	public float searchRange;
	/**
	 * Half of searchRange (7.5 for 15). A jump longer than this forces a rebuild, and a closest
	 * point farther than this starts the fallback searches.
	 */
	public double distanceLimit;
	/**
	 * Size of both sorted lists; every index scan and indexOf is bounded by it.
	 */
	public int count;
	public static final String[] strings;
	public static final Logger logger;

	// the string table is kept XOR-encoded
	static {
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0: key = 116; break;
				case 1: key = 123; break;
				case 2: key = 110; break;
				case 3: key = 59; break;
				default: key = 34; break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
		logger = Logger.getLogger(ReferencePointTracker.class);
	}

	public static Logger getLogger() {
		return logger;
	}

	public static float getZRange(ReferencePointTracker tracker) {
		return tracker.zRange;
	}

	public static void setZRange(ReferencePointTracker tracker, float zRange) {
		tracker.zRange = zRange;
	}

	public static float getSearchRange(ReferencePointTracker tracker) {
		return tracker.searchRange;
	}

	public static void setSearchRange(ReferencePointTracker tracker, float searchRange) {
		tracker.searchRange = searchRange;
	}

	public static void setLocked(ReferencePointTracker tracker, boolean locked) {
		tracker.locked = locked;
	}

	public static Fingerprint getReferenceSet(ReferencePointTracker tracker) {
		return tracker.referenceSet;
	}

	// extends the candidate list in the direction of the last movement
	private void dispatchState(ReferencePoint currentPoint)
	{
		// Each directional case first drops candidates that the shifted box has left, then scans
		// outward from the stored edge index past the side the box moved toward. For example,
		// state 1 (x fell, y rose) scans sortedByX downward and sortedByY upward. A case falls
		// through to the next one only when NeighbourPointLocator.altered is set.
		switch (state) 
		{
		case 6:
			filterCandidates();
			collectXForward(xForwardIndex + 1);
			if (!NeighbourPointLocator.altered) break;
		case 5:
			filterCandidates();
			collectXBackward(xBackwardIndex - 1);
			if (!NeighbourPointLocator.altered) break;
		case 7:
			filterCandidates();
			collectYForward(yForwardIndex + 1);
			if (!NeighbourPointLocator.altered) break;
		case 8:
			filterCandidates();
			collectYBackward(yBackwardIndex - 1);
			if (!NeighbourPointLocator.altered) break;
		case 1:
			filterCandidates();
			collectXBackward(xBackwardIndex - 1);
			collectYForward(yForwardIndex + 1);
			if (!NeighbourPointLocator.altered) break;
		case 2:
			filterCandidates();
			collectXForward(xForwardIndex + 1);
			collectYBackward(yBackwardIndex - 1);
			if (!NeighbourPointLocator.altered) break;
		case 3:
			filterCandidates();
			collectXBackward(xBackwardIndex - 1);
			collectYBackward(yBackwardIndex - 1);
			if (!NeighbourPointLocator.altered) break;
		case 4:
			filterCandidates();
			collectXForward(xForwardIndex + 1);
			collectYForward(yForwardIndex + 1);
			break;
		case 9:
		{
			// If the point is missing from sortedByX, the old candidates are left untouched.
			int xIndex = indexOf(currentPoint, sortedByX);
			if (xIndex == -1) {
				break;
			}
			candidates = new ArrayList<ReferencePoint>();
			collectXForward(xIndex);
			// Scanning x upward from the point's own index, then downward from the index just
			// below it, fills the whole box without visiting any point twice.
			collectXBackward(xIndex -= 1);
			int i = indexOf(currentPoint, sortedByY);

			// The y edges are derived without adding points: yForwardIndex ends at the last index
			// above the point whose y is at most maxY, and yBackwardIndex ends at the lowest index
			// at or below it whose y exceeds minY.
			int index = i + 1;
			if (NeighbourPointLocator.altered || index < count) {
				do {
					if (sortedByY.get(index).y <= maxY) {
						yForwardIndex = index;
					}
				} while (++index < count);
			}

			if (NeighbourPointLocator.altered || i >= 0) {
				do {
					if (sortedByY.get(i).y > minY) {
						yBackwardIndex = i;
					}
				} while (--i >= 0);
			}
			break;
		}
		}
	}

	/**
	 * Adds points with y below maxY that lie inside the x and z bounds. yForwardIndex moves only
	 * when a point is added, so points that were skipped are checked again on the next scan. It
	 * then sets yBackwardIndex to the lowest index below the start whose y exceeds minY.
	 */
	private void collectYForward(int index)
	{
		int start = index;
		if (NeighbourPointLocator.altered || index < count) {
			do {
				ReferencePoint temp = sortedByY.get(index);
				if (!(temp.y < maxY))
					break;
				if ((temp.z < maxZ) && (temp.z > minZ) && (temp.x < maxX) && (temp.x > minX)) {
					candidates.add(temp);
					yForwardIndex = index;
				}
			} while (++index < count);
		}

		int back = start - 1;
		if (NeighbourPointLocator.altered || back >= 0) {
			do {
				if (sortedByY.get(back).y > minY) {
					yBackwardIndex = back;
				}
			} while (--back >= 0);
		}
	}

	/**
	 * Mirror of collectYForward: it scans downward while y exceeds minY, then sets yForwardIndex
	 * to the highest index above the start whose y is at most maxY.
	 */
	private void collectYBackward(int index) {
		int start = index;
		if (NeighbourPointLocator.altered || index >= 0) {
			do {
				ReferencePoint temp = sortedByY.get(index);
				if (!(temp.y > minY))
					break;
				if ((temp.z < maxZ) && (temp.z > minZ) && (temp.x < maxX) && (temp.x > minX)) {
					candidates.add(temp);
					yBackwardIndex = index;
				}
			} while (--index >= 0);
		}

		int forward = start + 1;
		if (NeighbourPointLocator.altered || forward < count) {
			do {
				if (sortedByY.get(forward).y <= maxY) {
					yForwardIndex = forward;
				}
			} while (++forward < count);
		}
	}

	/**
	 * Handles moves along y only: 7 when the new point's y is greater than the last point's y, 8
	 * when it is smaller. If neither holds, state stays 0.
	 */
	private boolean chooseVerticalState() {
		boolean moved = false;
		if (deltaY < negStepThreshold) {
			state = 7;
			moved = true;
			if (!NeighbourPointLocator.altered)
				return moved;
		}
		if (deltaY > stepThreshold) {
			state = 8;
			moved = true;
		}

		return moved;
	}

	/**
	 * Handles the case where the new point's x is below the last point's x. It selects 1 when y
	 * also rose, 3 when y fell and 5 when y held within the threshold.
	 */
	private boolean chooseHorizontalState() {
		boolean moved = false;
		if (deltaX > stepThreshold) {
			moved = true;
			if (deltaY < negStepThreshold) {
				state = 1;
				if (!NeighbourPointLocator.altered)
					return moved;
			}
			if (deltaY > stepThreshold) {
				state = 3;
				if (!NeighbourPointLocator.altered)
					return moved;
			}
			state = 5;
		}
		return moved;
	}

	/**
	 * Handles the case where the new point's x is above the last point's x. It selects 2 when y
	 * fell, 4 when y rose and 6 otherwise.
	 */
	private boolean chooseState() {
		boolean moved = false;
		if (deltaX < negStepThreshold) {
			moved = true;
			if (deltaY > stepThreshold) {
				state = 2;
				if (!NeighbourPointLocator.altered)
					return moved;
			}
			if (deltaY < negStepThreshold) {
				state = 4;
				if (NeighbourPointLocator.altered)
					state = 6;
			}
			else
				state = 6;
		}

		return moved;
	}

	/**
	 * State 9 centres a fresh box on the point. Any other nonzero state shifts the old box by
	 * current minus last, because deltaX and deltaY are last minus current. For example, a move
	 * from x 10 to x 12 gives deltaX -2 and raises both x bounds by 2.
	 */
	private void updateBounds(ReferencePoint currentPoint)
	{
		if (state == 9) {
			maxX = (currentPoint.x + searchRange);
			minX = (currentPoint.x - searchRange);
			maxY = (currentPoint.y + searchRange);
			minY = (currentPoint.y - searchRange);
			maxZ = (currentPoint.z + zRange);
			minZ = (currentPoint.z - zRange);
            if (!NeighbourPointLocator.altered)
				return;
		}
		if ((state == 6) || (state == 5)) {
			maxX -= deltaX;
			minX -= deltaX;
            if (!NeighbourPointLocator.altered)
				return;
		}
		if ((state == 7) || (state == 8)) {
			maxY -= deltaY;
			minY -= deltaY;
            if (!NeighbourPointLocator.altered)
				return;
		}
		if ((state == 1) || (state == 2) || (state == 3) || (state == 4)) {
			maxX -= deltaX;
			minX -= deltaX;
			maxY -= deltaY;
			minY -= deltaY;
		}
	}

	/**
	 * A z change over 0.5 or a locked tracker forces a rebuild. Otherwise the x-decrease check
	 * runs first, then the x-increase check, then the y-only check. The first that matches wins.
	 */
	private void computeDeltas(ReferencePoint currentPoint)
	{
		deltaX = (lastPoint.x - currentPoint.x);
		deltaY = (lastPoint.y - currentPoint.y);
		deltaZ = Math.abs(lastPoint.z - currentPoint.z);
		if ((deltaZ > 0.5D) || (locked)) {
			state = 9;
			return;
		}
		if (chooseHorizontalState())
			return;
		if (chooseState())
			return;
		chooseVerticalState();
	}

	/**
	 * Linear search that matches by Id with == and returns the first matching index, or -1.
	 */
	private int indexOf(ReferencePoint p, List<ReferencePoint> points)
	{
		int i = -1;
		for (int j = 0; (NeighbourPointLocator.altered) || (j < count); j++) {
			if (p.Id == points.get(j).Id) {
				i = j;
				if (!NeighbourPointLocator.altered)
					break;
			}
		}
		return i;
	}

	/**
	 * Scans upward from the index just above p, despite its name, while x stays below p.x + k *
	 * searchRange. It adds points inside the y and z ranges scaled by k; for k 2 and searchRange
	 * 15 the y range is p.y ± 30.
	 */
	private void collectXBoxReverse(int xIndex, ReferencePoint p, int k) {
		float localMaxX = p.x + k * searchRange;
		float localMaxY = p.y + k * searchRange;
		float localMinY = p.y - k * searchRange;
		float localMaxZ = p.z + k * zRange;
		float localMinZ = p.z - k * zRange;
		int index = xIndex + 1;
		if (NeighbourPointLocator.altered || index < count) {
			do {
				ReferencePoint r = sortedByX.get(index);
				if (!(r.x < localMaxX))
					return;
				if ((r.z < localMaxZ) && (r.z > localMinZ)) {
					if ((r.y < localMaxY) && (r.y > localMinY)) {
						candidates.add(r);
					}
				}
			} while (++index < count);
		}
	}

	/**
	 * Scans downward from p's own index, so p itself is included when k * searchRange is positive.
	 * With k 0 the first test fails and nothing is added.
	 */
	private void collectXBox(int xIndex, ReferencePoint p, int k) {
		float localMinX = p.x - k * searchRange;
		float localMaxY = p.y + k * searchRange;
		float localMinY = p.y - k * searchRange;
		float localMaxZ = p.z + k * zRange;
		float localMinZ = p.z - k * zRange;
		int index = xIndex;
		if (NeighbourPointLocator.altered || index >= 0) {
			do {
				ReferencePoint r = sortedByX.get(index);
				if (!(r.x > localMinX))
					return;
				if ((r.z < localMaxZ) && (r.z > localMinZ)) {
					if ((r.y < localMaxY) && (r.y > localMinY)) {
						candidates.add(r);
					}
				}
			} while (--index >= 0);
		}
	}

	/**
	 * Adds points from xIndex upward while x is below maxX and the point lies inside the y and z
	 * bounds, moving xForwardIndex to each one added. It then sets xBackwardIndex to the lowest
	 * index below the start whose x exceeds minX.
	 */
	private void collectXForward(int xIndex) {
		int start = xIndex;
		if (NeighbourPointLocator.altered || xIndex < count) {
			do {
				ReferencePoint temp = sortedByX.get(xIndex);
				if (!(temp.x < maxX))
					break;
				if ((temp.z < maxZ) && (temp.z > minZ) && (temp.y < maxY) && (temp.y > minY)) {
					candidates.add(temp);
					xForwardIndex = xIndex;
				}
			} while (++xIndex < count);
		}

		int index = start - 1;
		if (NeighbourPointLocator.altered || index >= 0) {
			do {
				if (sortedByX.get(index).x > minX) {
					xBackwardIndex = index;
				}
			} while (--index >= 0);
		}
	}

	/**
	 * Mirror of collectXForward: it scans downward while x exceeds minX, then sets xForwardIndex
	 * to the highest index above the start whose x is at most maxX.
	 */
	private void collectXBackward(int xIndex) {
		int start = xIndex;
		if (NeighbourPointLocator.altered || xIndex >= 0) {
			do {
				ReferencePoint temp = sortedByX.get(xIndex);
				if (!(temp.x > minX))
					break;
				if ((temp.z < maxZ) && (temp.z > minZ) && (temp.y < maxY) && (temp.y > minY)) {
					candidates.add(temp);
					xBackwardIndex = xIndex;
				}
			} while (--xIndex >= 0);
		}

		int index = start + 1;
		if (NeighbourPointLocator.altered || index < count) {
			do {
				if (sortedByX.get(index).x <= maxX) {
					xForwardIndex = index;
				}
			} while (++index < count);
		}
	}

	/**
	 * If the point is unchanged and candidates exist, they are returned as they are, with no bound
	 * update. A first call, or a jump longer than distanceLimit, rebuilds the candidates.
	 * Otherwise the move between the two points selects a state that shifts the box and extends
	 * the list.
	 */
	@Override
	public List<ReferencePoint> findNearest(Position3D position, ReferencePoint[] rps) 
	{
		ReferencePoint closest = findClosestReference(position, rps);

		if (closest == null) {
			return null;
		}

		state = 0;
		if (lastPoint != null)
		{
			if (closest.Id == lastPoint.Id) {
				if (candidates != null) {
					return candidates;
				}
				state = 9;
                if (!NeighbourPointLocator.altered) {
					lastPoint = closest;
					updateBounds(closest);
					dispatchState(closest);
					return candidates;
				}
			}
			if (distance(lastPoint, closest) > distanceLimit) {
				state = 9;
                if (!NeighbourPointLocator.altered) {
					lastPoint = closest;
					updateBounds(closest);
					dispatchState(closest);
					return candidates;
				}
			}
			computeDeltas(closest);
			if (NeighbourPointLocator.altered)
				state = 9;
		}
		else {
			state = 9;
		}

		lastPoint = closest;
		updateBounds(closest);
		dispatchState(closest);
		return candidates;
	}

	/**
	 * Ignores and clears the tracking: lastPoint becomes null, so the next findNearest rebuilds
	 * from scratch. It returns null if no closest point is found or if that point is not in
	 * sortedByX.
	 */
	@Override
	public List<ReferencePoint> findNearestK(Position3D position, ReferencePoint[] rps, int k)
	{
		ReferencePoint p = findClosestReference(position, rps);

		if (p == null) {
			return null;
		}
		candidates = new ArrayList<ReferencePoint>();
		lastPoint = null;
		int xIndex = indexOf(p, sortedByX);
		if (xIndex == -1) {
			return null;
		}
		collectXBoxReverse(xIndex, p, k);
		collectXBox(xIndex, p, k);

		return candidates;
	}

	@Override
	public double distance(Position3D a, Position3D b) {
		return a.distance(b, 2.0F);
	}

	/**
	 * Returns null before covers has set a space. It prefers the nearest of rps. If that point is
	 * missing or farther than distanceLimit, it tries the current candidates and accepts one only
	 * within the limit, and then it searches every reference point. When the reference set is
	 * empty, the value from the last search is returned, which may be null or beyond the limit.
	 */
	public ReferencePoint findClosestReference(Position3D position, ReferencePoint[] rps)
	{
		if (position == null) {
			return null;
		}
		if (referenceSet == null)
		{
			return null;
		}
		ReferencePoint closest = nearest(position, Arrays.asList(rps));

		float dist = Float.MAX_VALUE;
		if (closest != null) {
			dist = (float)distance(position, closest);
		}
		if (dist > distanceLimit) {
			if (candidates != null) {
				closest = nearest(position, new ArrayList<ReferencePoint>(candidates));
				if (closest != null && (float)distance(position, closest) <= distanceLimit) {
					return closest;
				}
			}
			if (!referenceSet.getReferencePoints().isEmpty()) {
				closest = nearest(position, referenceSet.getReferencePoints());
			}
		}
		return closest;
	}

	/**
	 * Skips null entries and any point sharing the best point's Id. Because the comparison is
	 * strict, the earlier of two equally distant points is kept. An empty list gives null.
	 */
	private ReferencePoint nearest(Position3D position, List<ReferencePoint> points) {
		if (position == null) {
			return null;
		}
		if (referenceSet == null) {
			return null;
		}
		if (points == null) {
			return null;
		}
		ReferencePoint closest = null;
		float min = Float.MAX_VALUE;
		for (ReferencePoint point : points) 
        {
		    if (point == null)
		        continue;
		    if (closest != null && closest.Id == point.Id)
		        continue;
		    
			float temp = (float) distance(position, point);

			while (temp < min) {
				closest = point;
				if (!NeighbourPointLocator.altered) {
					min = temp;
					break;
				}
			}
		}

		return closest;
	}

	/**
	 * Precondition: candidates is non-null. It walks from the end so that a removal never shifts
	 * an index that has not been visited yet. A point lying exactly on a bound is removed, because
	 * every test is strict.
	 */
	private void filterCandidates() {
		int counter = candidates.size();
		if (counter > 0) {
			counter--;
			if (NeighbourPointLocator.altered || counter >= 0) {
				do {
					ReferencePoint r = candidates.get(counter);
					if (!(r.z < maxZ) || !(r.z > minZ) || !(r.x < maxX) || !(r.x > minX) || !(r.y < maxY) || !(r.y > minY)) {
						candidates.remove(counter);
					}
				} while (--counter >= 0);
			}
		}
	}

	@Override
	public Fingerprint getSpace() {
		return referenceSet;
	}

	/**
	 * Always returns true. It resets candidates and lastPoint, so the next findNearest rebuilds
	 * around its point.
	 */
	@Override
	public boolean covers(Fingerprint space)
	{
		stepThreshold = (searchRange / 30.0F);
		negStepThreshold = (-1.0F * stepThreshold);
		distanceLimit = (searchRange / 2.0F);
		count = space.getReferencePoints().size();
		sortedByX = new ArrayList<ReferencePoint>(space.getReferencePoints());
		sortedByY = new ArrayList<ReferencePoint>(space.getReferencePoints());
		Collections.sort(sortedByX, new ReferencePointXComparator(this));
		Collections.sort(sortedByY, new ReferencePointYComparator(this));
		referenceSet = space;
		candidates = null;
		lastPoint = null;
		if (NeighbourPointLocator.altered) {
			AbstractService.counter++;
		}

		return true;
	}

	/**
	 * Registers two settings with defaults 15.0 and 7.0, each with a handler bound to this
	 * tracker, so creating a tracker has this global configuration side effect.
	 */
	public ReferencePointTracker()
	{
		ConfigManager.store.register(strings[0], Float.toString(15.0F), new TrackerThresholdSetting(this));
		ConfigManager.store.register(strings[1], Float.toString(7.0F), new TrackerMinDistanceSetting(this));
	}

}
