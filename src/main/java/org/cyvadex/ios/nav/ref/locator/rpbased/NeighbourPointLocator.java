/*
 * Locates a position among the reference points of a fingerprint map by neighbourhood. covers
 * builds, for every reference point, a list of the other points within a coverage radius, then for
 * kNeighbours rounds adds interpolated dummy points halfway between a point and one of its
 * neighbours. Interpolation merges the two points' MAC lists and combines each MAC's signal
 * strength and PGS by a harmonic mean, using the device's minimum signal for a MAC that one point
 * lacks. findNearest picks the sample closest to the user and returns a copy of that sample's
 * neighbour list. The neighbour map and radio map are set by covers, and nearestPoint returns null
 * until covers has run.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.nav.dev.DecibelUtil;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position2D;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.Fingerprint;
import org.cyvadex.ios.nav.ref.ReferencePoint;

public class NeighbourPointLocator implements PointLocator {
    /**
     * Set at the end of the static initialiser, after the string table, and used by
     * addInterpolatedPoints to report a failed pass.
     */
    private static final Logger log;
    /** Opaque flag of the locators and trackers of this package; false. */
    public static boolean altered, modeFlag;
    /**
     * Weight passed to Position3D.distanceTo for every distance this locator computes.
     */
    private float weight;
    /**
     * Number of interpolation rounds run by covers; zero leaves the map with its original points
     * only.
     */
    private int kNeighbours;
    /**
     * Fixed coverage radius when positive; zero or below makes computeCoverageRadius derive the
     * radius from the points.
     */
    private float threshold;
    /**
     * Map last passed to covers; null until then.
     */
    private Fingerprint radioMap;
    /**
     * Neighbour lists keyed by reference point, replaced by each buildNeighbours call; lookups
     * depend on ReferencePoint equality and hashing.
     */
    private Map<ReferencePoint, List<ReferencePoint>> neighbours;

    public NeighbourPointLocator() {

        /*
         * System configuration
         */

        ConfigManager.store.register(NeighbourPointLocator.strings[3], Float.toString(15.0F),
                (new FloatIntervalOptionHandler(this)));
        // Each option is registered under one entry of the string table, with a default value and
        // a handler given this locator.
        ConfigManager.store.register(NeighbourPointLocator.strings[2], Float.toString(2.0F),
                (new FloatOptionHandler(this)));
        ConfigManager.store.register(NeighbourPointLocator.strings[1], LocatorDefaults.defaultZero,
                (new NonNegativeIntOptionHandler(this)));
    }

    // the threshold when positive, otherwise the largest distance from a point to its nearest neighbour
    public double computeCoverageRadius(List<ReferencePoint> rps) {
        // An empty or one-point list never enters the loop and yields negative infinity, so
        // buildNeighbours then finds no point within range.
        double res = Double.NEGATIVE_INFINITY;
        double mindist;
        double dist;
        if (this.threshold > (float) 0) {
            res = this.threshold;
        } else {
            // Each point is compared only with the points after it, so the last point gets no pass
            // of its own.
            for (int i = 0; i < rps.size() - 1; i++) {
                mindist = Double.POSITIVE_INFINITY;
                for (int j = i + 1; j < rps.size(); j++) {
                    dist = this.distance(rps.get(j), rps.get(i));
                    if (dist < mindist) {
                        mindist = dist;
                        // this point can no longer raise the radius
                        if (mindist <= res) {
                            break;
                        }
                    }
                }
                // Keeps the largest of these minimum distances: minima of 3, 5 and 2 give a radius
                // of 5.
                if (mindist > res) {
                    res = mindist;
                }
            }
        }
        return res;
    }

    private List<Long> mergeMacs(ReferencePoint f1, ReferencePoint f2) {
        List<Long> res = new ArrayList<>();
        // Both arrays are walked from their last index, taking the larger MAC first. With
        // ascending inputs the result is descending and a MAC present in both appears once:
        // [1,3,5] and [3,4] give 5, 4, 3, 1.
        int i1 = f1.MAC.length - 1;
        int i2 = f2.MAC.length - 1;
        while (i1 >= 0 || i2 >= 0) {
            // An exhausted side reads as 0, so the other side's remaining values win the
            // comparison while they are positive.
            long mac1 = (i1 >= 0) ? f1.MAC[i1] : 0;
            long mac2 = (i2 >= 0) ? f2.MAC[i2] : 0;
            long dif = mac1 - mac2;
            if (dif == 0) {
                res.add(new Long(mac1));
                i1--;
                i2--;
            } else if (dif > 0) {
                res.add(new Long(mac1));
                i1--;
            } else {
                res.add(new Long(mac2));
                i2--;
            }
        }
        return res;
    }

    // builds a point holding, for each MAC, the harmonic mean of the signal strengths and PGS of f1 and f2
    private ReferencePoint interpolate(List<Long> macs,
                                       ReferencePoint f1,
                                       ReferencePoint f2) {
        int k1;
        double alpha;
        double beta;
        byte PGS1;
        byte PGS2;
        Iterator<Long> iter;
        // Minimum signal of the device found under string table entry 4, used as the reading for a
        // MAC that one of the two points lacks.
        float scaleDownRssi = ((WiFiDevice) DeviceRegistry.findByKey(strings[4], 0)).getMinSignal();

        ReferencePoint f = new ReferencePoint(Site.getCurrent());
        f.MAC = new long[macs.size()];
        f.RSSI = new float[macs.size()];
        f.PGS = new byte[macs.size()];

        // The merged list arrives largest MAC first and is written from the last slot down, so
        // f.MAC holds it in reverse order. Meanwhile i1 and i2 move down f1 and f2.
        int k = f.MAC.length - 1;
        int i1 = f1.MAC.length - 1;
        int i2 = f2.MAC.length - 1;

        iter = macs.listIterator();
        while (iter.hasNext()) {
            f.MAC[k] = iter.next();

            // A point's cursor moves only when its current MAC matches, so its MACs must be in the
            // same order as the merged list.
            if (i1 >= 0 && f.MAC[k] == f1.MAC[i1]) {
                alpha = f1.RSSI[i1];
                PGS1 = f1.PGS[i1];
                i1--;
            } else {
                alpha = scaleDownRssi;
                PGS1 = 0;
            }

            if (i2 >= 0 && f.MAC[k] == f2.MAC[i2]) {
                beta = f2.RSSI[i2];
                PGS2 = f2.PGS[i2];
                i2--;
            } else {
                beta = scaleDownRssi;
                PGS2 = 0;
            }

            k1 = (PGS1 + PGS2);

            // Signal strengths leave decibels before averaging and return afterwards, so the
            // harmonic mean is taken on linear values; linear 1 and 3 give 6/4 = 1.5.
            alpha = DecibelUtil.fromDecibels((float) alpha);
            beta = DecibelUtil.fromDecibels((float) beta);

            f.RSSI[k] = DecibelUtil.toDecibels((float) (2 * alpha * beta / (alpha + beta)));
            f.PGS[k] = 0;
            if (k1 > 0) {
                // Harmonic mean of the two PGS values with integer division: 4 and 2 give 16/6 =
                // 2. If either value is 0 the product is 0, so the result is 0.
                f.PGS[k] = (byte) (PGS1 * 2 * PGS2 / k1);
            }
            k--;
        }
        return f;

    }

    @Override
    public double distance(Position3D pos1, Position3D pos2) {
        return pos1.distanceTo(pos2, this.weight);
    }

    private void buildNeighbours(Fingerprint s) {
        ReferencePoint pos;
        List<ReferencePoint> pts = s.getReferencePoints();
        // Replaces the previous map, so lists extended in an earlier round are dropped and rebuilt
        // from the current point set.
        neighbours = new Hashtable<>();
        double radius = computeCoverageRadius(pts);
        List<List<ReferencePoint>> currentResults = new ArrayList<>();
        for (int i = 0; i < pts.size(); i++) {
            currentResults.add(new ArrayList());
        }
        // One ScoredPoint per point, reused for every i; only the first numInRadius slots hold
        // results for the current point.
        ScoredPoint[] results = new ScoredPoint[pts.size()];
        for (int i = 0; i < pts.size(); i++) {
            results[i] = new ScoredPoint(this);
        }

        // find points within the coverage area
        int numInRadius;
        double dist;
        for (int i = 0; i < pts.size(); i++) {
            pos = pts.get(i);
            numInRadius = 0;
            for (int j = 0; j < pts.size(); j++) {
                // A point is never its own neighbour.
                if (j == i) {
                    continue;
                }
                dist = this.distance(pts.get(j), pos);
                // Points exactly at the radius are included.
                if (dist <= radius) {
                    ScoredPoint.setPoint(results[numInRadius], pts.get(j));
                    ScoredPoint.setScore(results[numInRadius], (float) dist);
                    numInRadius++;
                }
            }
            // Only the filled prefix is sorted, by ScoredPoint's natural ordering, and the
            // neighbour list keeps that order.
            Arrays.sort(results, 0, numInRadius);
            for (int j = 0; j < numInRadius; j++) {
                currentResults.get(i).add(ScoredPoint.getPoint(results[j]));
            }
            neighbours.put(pts.get(i), currentResults.get(i));
        }
    }

    // for each reference point with at least two neighbours, create a point interpolated with its neighbour at index 1
    private void addInterpolatedPoints(Fingerprint s, int start_ID) {     // ids of the interpolated points start at start_ID
        // A NullPointerException anywhere in the loop, such as from a point with no neighbour
        // list, ends the pass and is only logged.
        try {
            int counter = 0;
            List<ReferencePoint> pts = s.getReferencePoints();
            // The size is taken before the loop, so points added here are not visited in the same
            // pass.
            int initialSize = pts.size();
            List<ReferencePoint> interpolated = new ArrayList<>(initialSize);
            for (int i = 0; i < initialSize; i++) {
                ReferencePoint f1 = pts.get(i);
                List<ReferencePoint> n = neighbours.get(f1);
                // Interpolated points carry ids from start_ID up and are appended to both
                // partners' lists. A point whose last neighbour already has such an id was paired
                // earlier in this pass and is skipped.
                if (n.size() > 1 && n.get(n.size() - 1).Id < start_ID) {
                    // The partner is the entry at index 1 of the sorted neighbour list.
                    ReferencePoint f2 = n.get(1);

                    ReferencePoint f = interpolate(mergeMacs(f1, f2), f1, f2);
                    f.Id = start_ID + counter;
                    // Coordinates are the midpoint of the two points, rounded by Position2D.round.
                    f.x = Position2D.round((f1.x + f2.x) / 2);
                    f.y = Position2D.round((f1.y + f2.y) / 2);
                    f.z = Position2D.round((f1.z + f2.z) / 2);
                    f.d = true; // dummy point
                    // The new point joins the lists of f1 and f2 but gets no list of its own until
                    // the next buildNeighbours.
                    n.add(f);
                    neighbours.get(f2).add(f);
                    interpolated.add(f);
                    counter++;
                }
                // add all new interpolated points to reference point set
                List<ReferencePoint> newpoins = new ArrayList<>(initialSize + counter);
                // The fingerprint's points become the list read at the start followed by the
                // points interpolated so far in this pass.
                newpoins.addAll(pts);
                newpoins.addAll(interpolated);
                s.setReferencePoints(newpoins);
            }
        } catch (NullPointerException npe) {
            log.error(NeighbourPointLocator.strings[0]);
        }

    }

    public ReferencePoint nearestPoint(Position3D realPosition, ReferencePoint[] samples) {
        ReferencePoint i = null;
        // A null or empty sample array gives null, and a sample at or beyond Float.MAX_VALUE is
        // never chosen.
        double minError = Float.MAX_VALUE;
        double dist;

        if (realPosition == null)
            return null;

        if (radioMap == null)
            return null;

        if (samples != null) {
            for (ReferencePoint point : samples) {
                if (point == null)
                    continue;

                dist = (float) distance(realPosition, point);
                if (dist < minError) {
                    i = point;
                    minError = dist;
                }
            }
        }
        return i;
    }

    @Override
    public List<ReferencePoint> findNearest(Position3D user, ReferencePoint[] samples) {
        List res = null;
        try {
            res = neighbours.get(nearestPoint(user, samples));
            if (res != null) {
                // Copied element by element so callers cannot change the stored list.
                List out = new ArrayList<>();
                for (int i = 0; i < res.size(); i++)
                    out.add(res.get(i));
                res = out;
            }
        } catch (java.lang.ClassCastException cce) {
        }
        return res;
    }

    @Override
    public List<ReferencePoint> findNearestK(Position3D userPosition, ReferencePoint[] samples, int kNeighbours) {
        return findNearest(userPosition, samples);
    }

    @Override
    public Fingerprint getSpace() {
        return radioMap;
    }

    @Override
    public boolean covers(Fingerprint map) {
        // The first build precedes any round; each round then rebuilds from the grown point set
        // before interpolating.
        buildNeighbours(map);
        for (int i = 0; i < kNeighbours; i++) {
            buildNeighbours(map);
            // Each round starts its ids 100 higher: round 0 at 10000, round 2 at 10200.
            addInterpolatedPoints(map, 10000 + i * 100);
        }
        radioMap = map;
        // Returns true for any map.
        return true;
    }

    /**
     * ***********************************************
     * ALL ABOUT THE OPTIONS
     * ***********************************************
     */
    public float getThreshold() {
        return this.threshold;
    }

    public int getKNeighbours() {
        return this.kNeighbours;
    }

    public float getWeight() {
        return this.weight;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void setKNeighbours(int kNeighbours) {
        this.kNeighbours = kNeighbours;
    }

    public void setWeight(float scaleDownRssi) {
        this.weight = scaleDownRssi;
    }

    /**
     * Read and write the same fields as the instance accessors, with the locator given as an
     * argument.
     */
    public static float getThreshold(NeighbourPointLocator l) { return l.threshold; }
    public static void setThreshold(NeighbourPointLocator l, float threshold) { l.threshold = threshold; }
    public static int getKNeighbours(NeighbourPointLocator l) { return l.kNeighbours; }
    public static void setKNeighbours(NeighbourPointLocator l, int k) { l.kNeighbours = k; }
    public static float getWeight(NeighbourPointLocator l) { return l.weight; }
    public static void setWeight(NeighbourPointLocator l, float weight) { l.weight = weight; }
    public static Fingerprint getRadioMap(NeighbourPointLocator l) { return l.radioMap; }
    public static Logger getLog() { return log; }

    /**
     * Five entries filled by the static initialiser. Entries 1 to 3 name the options, entry 4 is
     * the device key and entry 0 is the log message.
     */
    private static final String[] strings;

    static {
        // Each pass XORs the characters of heap with a repeating five-position key, interns the
        // result and stores it at index.
        String heap = "";
        String[] decoded = new String[5];
        int index = 0;
        int state = -1;
        decode:
        while (true) {
            char[] chars = heap.toCharArray();
            int i = 0;
            for (int j = chars.length; j > i ; i++) {
                char c = chars[i];
                int keyLength = 5;
                switch (i % keyLength) {
                    case 0 :
                        chars[i] = (char)(c ^ 89);
                        break;
                    case 1 :
                        chars[i] = (char)(c ^ 51);
                        break;
                    case 2 :
                        chars[i] = (char)(c ^ 113);
                        break;
                    case 3 :
                        chars[i] = (char)(c ^ 52);
                        break;
                    default :
                        chars[i] = (char)(c ^ 68);
                        break;
                }
            }
            String value = (new String(chars)).intern();
            // The state starts at -1, so the default branch runs first and writes index 0. The
            // later states write indices 1 to 4 in order, and the fifth write leaves the loop.
            switch (state) {
                case 0 :
                    decoded[index] = value;
                    index = 2;
                    heap = "";
                    state = 1;
                    break;
                case 1 :
                    decoded[index] = value;
                    index = 3;
                    heap = "";
                    state = 2;
                    break;
                case 2 :
                    decoded[index] = value;
                    heap = "";
                    index = 4;
                    state = 3;
                    break;
                case 3 :
                    decoded[index] = value;
                    break decode;
                default :
                    decoded[index] = value;
                    heap = "";
                    index = 1;
                    state = 0;
            }
        }
        strings = decoded;

        // Created only after the string table is complete.
        log = Logger.getLogger(NeighbourPointLocator.class);
    }
}
