/*
 * Collects sightings of access points keyed by MAC and keeps, for each MAC, the position of its
 * strongest reading. It then turns the kept records into AccessPoint objects. addReference fills
 * the records table, and loadReferences drives it through ReferenceFileLoader. groupByCube can
 * count neighbours and drop crowded, weak records. It then sorts the rest, files them by cell of
 * the site's content cube, hands MAC-sorted groups of 200 to an optional name content, and passes
 * every kept point to the listener. The records table is shared state: groupByCube removes entries
 * from it and returns it.
 */
package org.cyvadex.ios.nav.ref.locator.apposbased;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.content.ContentKey;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.ref.AccessPoint;
import org.cyvadex.ios.nav.ref.ReferencePoint;
import org.cyvadex.ios.nav.ref.locator.reloading.ContentCube;
import org.cyvadex.ios.nav.ref.locator.reloading.FirstPositionMacNameContent;
import org.cyvadex.ios.nav.ref.locator.reloading.ReloadingLocator;

public class AccessPointCollector {
    /**
     * Eleven printed messages and lookup keys, built once at class load by XOR-ing each character
     * with one of five values chosen by its index modulo 5.
     */
    public static final String[] strings;
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char c13 = chars[i];
                switch (i % 5) {
                case 0:
                    chars[i] = (char) (c13 ^ 94);
                    break;
                case 1:
                    chars[i] = (char) (c13 ^ 74);
                    break;
                case 2:
                    chars[i] = (char) (c13 ^ 118);
                    break;
                case 3:
                    chars[i] = (char) (c13 ^ 50);
                    break;
                default:
                    chars[i] = (char) (c13 ^ 78);
                    break;
                }
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
    public ReloadingLocator listener = null;
    public Site site = null;
    /**
     * Maps a Long MAC to its SignalRecord. It is filled by addReference and pruned by groupByCube.
     */
    public Hashtable records = null;
    public boolean verbose = false;
    /**
     * When true, groupByCube keeps every record and never runs the neighbour count.
     */
    public boolean filterEnabled = true;

    public AccessPointCollector(Site theSite, ReloadingLocator theListener) {
        listener = theListener;
        site = theSite;
        records = new Hashtable();
        // Boolean.valueOf yields true only for the text true in any case, so any other stored or
        // default value turns the filter off.
        filterEnabled = Boolean.valueOf(ConfigManager.store.getProperty(strings[10], Keys.DEFAULT_FLAG));
    }

    /**
     * Lets ReferenceFileLoader build its reference points on the same site as the collector.
     */
    public static Site getSite(AccessPointCollector collector) {
        return collector.site;
    }

    // counts for every record how many records lie within a distance of 100
    private void mergeNearby() {
        Enumeration recordsKeys = records.keys();
        int size = records.size();
        int percent = -1;
        int iterations = 0;
        if (verbose)
            System.out.println(strings[7]);
        while (recordsKeys.hasMoreElements()) {
            Long k1 = (Long) recordsKeys.nextElement();
            SignalRecord r1 = (SignalRecord) records.get(k1);
            Enumeration recordsKeys2 = records.keys();
            while (recordsKeys2.hasMoreElements()) {
                Long k2 = (Long) recordsKeys2.nextElement();
                SignalRecord r2 = (SignalRecord) records.get(k2);
                // Only x and y are compared, so records at the same floor position but different
                // heights count as neighbours. Each record also meets itself at distance 0, and
                // its starting hits value of -1 cancels that match.
                double distance = Math.sqrt(Math.pow(r1.position[0] - r2.position[0], 2.0) + Math.pow(r1.position[1] - r2.position[1], 2.0));
                if (distance < 100.0)
                    r1.hits++;
            }
            iterations++;
            // Integer percent of records done. size cannot be zero here because the loop runs only
            // when a key exists. With 50 records, iteration 1 prints 2, iterations 2 to 6 are held
            // at 2, and iteration 7 prints 14 because 14 minus 2 exceeds 10.
            int current = (iterations * 100) / size;
            // progress is only printed in steps of more than 10 percent
            if (percent != -1 && (current - percent <= 10))
                current = percent;
            else {
                System.out.println(strings[9] + current + strings[6]);
            }

            if (verbose) {
                System.out.println(size + " " + iterations + " " + Long.toHexString(k1.longValue()) + " " + r1.hits);
            }
            // Keeps the last printed value, since held values equal it, so each gap is measured
            // from the last print.
            percent = current;
        }
        if (verbose) {
            System.out.println(strings[8]);
            System.out.println();
            System.out.println();
            System.out.println();
        }
    }
    public static boolean isVerbose(AccessPointCollector collector) {
        return collector.verbose;
    }

    /**
     * Returns null when the site has no cube content. Otherwise it returns the pruned records
     * table, not the per-cell map built here. merge only matters with the filter off, and
     * mergeNearby must run before the pruning loop because that loop reads hits.
     */
    public Hashtable groupByCube(boolean merge) {
        if (merge && !filterEnabled) {
            mergeNearby();
        }
        ContentKey cubeID = ModelGlobals.contentStore.getContentKey(strings[5]);
        ContentCube cube = (ContentCube) ModelGlobals.contentStore.getContent(site, cubeID);
        FirstPositionMacNameContent firstMacNames = null;
        if (cube == null) {
            return null;
        }
        Hashtable result = new Hashtable();
        ArrayList<AccessPoint> allAps = new ArrayList<AccessPoint>();
        Enumeration recordsKeys = records.keys();
        while (recordsKeys.hasMoreElements()) {
            Long k = (Long) recordsKeys.nextElement();
            SignalRecord r = (SignalRecord) records.get(k);
            // keep records with few neighbours or a frequently seen strong signal
            if (r.hits < 20 || (r.count > 3 && r.rssi > -80.0) || filterEnabled) {
                AccessPoint ap;
                if (!filterEnabled)
                    ap = new AccessPoint(site);
                else {
                    System.out.println(strings[3]);
                    ap = new AccessPoint(site);
                }
                ap.setMac(k.longValue());
                ap.setX(r.position[0]);
                ap.setY(r.position[1]);
                ap.setZ(r.position[2]);
                allAps.add(ap);
                // The cube's tiled handler maps the point's coordinates to three cell indices.
                // These are turned into a string key for the per-cell map, and points with equal
                // keys share one list.
                int[] CubeId = cube.getTiledContentHandler().toCellIndex(ap);

                String cId = new String(
                        String.valueOf(CubeId[0]) + "" + String.valueOf(CubeId[1]) + "" + String.valueOf(CubeId[2]));
                if (!result.containsKey(cId)) {
                    ArrayList<AccessPoint> apins = new ArrayList<AccessPoint>();
                    apins.add(ap);
                    result.put(new String(String.valueOf(CubeId[0]) + ""
                    + String.valueOf(CubeId[1]) + ""
                    + String.valueOf(CubeId[2])), apins);
                } else {
                    ((ArrayList) result.get(cId)).add(ap);
                }
            } else
                records.remove(k);
        }

        // The name content is optional: when this lookup gives null, no groups are registered.
        ContentKey nameKey = ModelGlobals.contentStore.lookupContentKey(strings[4]);

        if (nameKey != null) {
            ContentCube firstContentCube = (ContentCube) ModelGlobals.contentStore.getContent(site, nameKey);
            firstMacNames = (FirstPositionMacNameContent) firstContentCube.getTiledContentHandler();
        }

        // split the sorted access points into groups of 200
        List<AccessPoint> aps = sortPoints(allAps);
        // One group more than the number of full groups of 200. For example, 450 points give 3
        // groups (0-199, 200-399, 400-449). 400 points also give 3, but the third would start at
        // 400, which equals the size, so it is skipped and its slots stay null.
        int pobCount = aps.size() / 200;
        pobCount++;
        ArrayList<AccessPoint>[] pobs = new ArrayList[pobCount];
        String[] pobIds = new String[pobCount];
        for (int i = 0; i < pobCount; i++) {
            int max = (i + 1) * 200;
            if (max >= aps.size()) {
                max = aps.size();
            }
            int min = i * 200;
            if (min == aps.size()) {
                continue;
            }
            pobs[i] = new ArrayList<AccessPoint>();
            for (int j = min; j < max; j++) {
                pobs[i].add(aps.get(j));
            }
            // A group's id is the MAC name of its first point followed by that of its last, which
            // marks its range because the list is sorted.
            pobIds[i] = aps.get(min).getMacName() + ""
            + aps.get(max - 1).getMacName();
        }
        if (firstMacNames != null) {
            if (verbose) {
                System.out.println(strings[1] + allAps.size());
            }
            int pob = 0;
            // Registers groups in order and stops at the first null slot, which can only be the
            // trailing skipped one. With no points, the single slot is null and nothing is
            // registered.
            do {
                if (pob < pobIds.length) {
                    if (pobIds[pob] != null
                            && pobs[pob] != null ) {
                        if (verbose)
                            System.out.println(pobIds[pob] + " " + pobs[pob].size());
                        firstMacNames.addGroup(pobIds[pob], pobs[pob]);
                        pob++;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } while (true);
        }

        // Every kept point reaches the listener in per-cell batches. The Hashtable's key order,
        // not the sort, decides the order of the batches.
        Enumeration e = result.keys();
        while (e.hasMoreElements()) {
            String agId = (String) e.nextElement();
            ArrayList<AccessPoint> apins = (ArrayList) result.get(agId);

            if (verbose)
                System.out.println(agId + strings[2] + ((ArrayList) result.get(agId)).size());
            for (int i = 0; i < apins.size(); i++) {
                if (listener != null) {
                    if (verbose)
                        System.out.println(apins.get(i));

                    listener.setAccessPoint(apins.get(i));
                }
            }
        }
        if (verbose) {
            System.out.println();
            System.out.println(strings[0] + records.size());
        }
        return records;
    }

    /**
     * Sorts the given list in place by AccessPoint's natural ordering and returns that same list,
     * so allAps itself ends up sorted.
     */
    public List<AccessPoint> sortPoints(List<AccessPoint> aps) {
        Collections.sort(aps);
        if (verbose) {
            for (int i = 0; i < aps.size(); i++) {
                System.out.println(aps.get(i).getMacName());
            }
        }
        return aps;
    }

    /**
     * A reference point may carry several MACs, with the matching RSSI at the same index. Each
     * reading is recorded at the point's x, y and z.
     */
    public void addReference(ReferencePoint rp) {
        if (rp != null) {
            for (int i = 0; i < rp.MAC.length; i++) {
                Long macAsKey = new Long(rp.MAC[i]);
                // keep the position of the strongest reading per MAC
                if (!records.containsKey(macAsKey)) {
                    records.put(macAsKey, new SignalRecord(this, rp.RSSI[i], new float[]{rp.x, rp.y,rp.z}));
                } else {
                    SignalRecord r = (SignalRecord) records.get(macAsKey);
                    r.count++;
                    // For example, readings of -70, then -60, then -90 for one MAC leave count 3,
                    // rssi -60 and the position of the second reading. The replacement record
                    // starts again with hits at -1.
                    if (rp.RSSI[i] > r.rssi) {
                        SignalRecord stronger = new SignalRecord(this, rp.RSSI[i], new float[]{rp.x, rp.y,rp.z});
                        stronger.count = r.count;
                        records.put(macAsKey, stronger);
                    }
                }
            }
        }
    }

    /**
     * A new ReferenceFileLoader calls addReference once per line. This returns false if opening,
     * reading or parsing the file failed.
     */
    public boolean loadReferences() {
        ReferenceFileLoader loader = new ReferenceFileLoader(this);
        return loader.load();
    }
}
