/*
 * Records a timestamped set of scored candidates and renders it as text. toString writes a header
 * with the start time and count, then one line per candidate with its point, site and score. It
 * then writes one line for each distinct site other than the default, with its position. Sites are
 * gathered in a map keyed by short name so each is listed once.
 */
package org.cyvadex.ios.nav.ref.locator;

import java.util.HashMap;
import java.util.Map;

import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.nav.ref.locator.rpbased.Candidate;
import org.cyvadex.ios.common.Clock;

public final class LocatorSummary
extends TimedRecord {
    public final Candidate[] locators;
    public LocatorSummary(Candidate[] locators) {
        // Stamps the record with Clock.now().
        this(locators, Clock.now());
    }
    public LocatorSummary(Candidate[] locators, long ms) {
        super(ms);
        // The array reference is kept as given, so later changes to its elements show up in
        // toString.
        this.locators = locators;
    }
    public Candidate[] getLocators() {
        return this.locators;
    }
    @Override
    public String toString() {
        int i;
        StringBuilder sb = new StringBuilder();
        HashMap<String, Entity> sites = new HashMap<String, Entity>();
        sb.append(strings[0]).append(" ").append(this.getStartMillis()).append(" ").append("").append(this.locators.length).append("").append("\n");
        for (i = 0; i < this.locators.length; ++i) {
            // The printed index is 1-based, so the first candidate appears as 1.
            sb.append("").append(i + 1).append("").append(" ").append(this.locators[i].getPoint().x).append(" ").append(this.locators[i].getPoint().y).append(" ").append(this.locators[i].getPoint().z).append(" ");
            Entity site = this.locators[i].getPoint().foreignKey;
            // A repeated short name overwrites the earlier entry, so a site shared by several
            // candidates gets one site line.
            sites.put(site.shortLocationName, site);
            sb.append(site.shortLocationName).append(" ").append(this.locators[i].getScore()).append("\n");
        }
        // HashMap iteration order is unspecified, so site lines may come out in any order.
        for (Map.Entry<String, Entity> mapItem : sites.entrySet()) {
            // Each collected foreign key must be a Site, or this cast throws ClassCastException.
            Site site = (Site) mapItem.getValue();
            // The default site is detected by reference, so only that exact instance is skipped.
            if (site == Site.getDefaultSite()) continue;
            sb.append(strings[1]).append(" ").append(site.shortLocationName).append(" ").append(site.getPosition().Latitude).append(" ");
            PositionWGS84 Lat = site.getPosition();
            if (Lat.isNorthing) {
                sb.append("").append(" ");
            } else {
                sb.append("").append(" ");
            }
            sb.append(site.getPosition().Longitude).append(" ");
            Lat = site.getPosition();
            if (Lat.isEasting) {
                sb.append("").append(" ");
            } else {
                sb.append("").append(" ");
            }
            sb.append(site.getPosition().z).append("\n");
        }
        return sb.toString();
    }
    public static final String[] strings;
    static {
        // decodes the string table
        String[] a;
        int n;
        int n2;
        int n3;
        int n5;
        a = new String[2];
        n3 = -1;
        n5 = 0;
        String string = "";
        while (true) {
            char[] array = string.toCharArray();
            for (n = 0; n < array.length; ++n) {
                int n4;
                n2 = array[n];
                n4 = n % 5;
                // Each character is XORed with one of five constants chosen by its position mod 5;
                // e.g. position 6 gives 6 % 5 = 1, which selects 70.
                array[n] = (char)(n2 ^ ((n4 != 0 ? n4 != 1 ? n4 != 2 ? n4 != 3 ? 66 : 101 : 80 : 70 : 79)));
            }
            String actual = new String(array).intern();
            a[n5] = actual;
            // Two rounds: the first writes slot 0 with n3 at -1, then n3 becomes 0 and n5 becomes
            // 1, and the second writes slot 1 and stops.
            if (n3 == 0) break;
            string = "";
            n3 = 0;
            n5 = 1;
        }
        strings = a;
    }
}
