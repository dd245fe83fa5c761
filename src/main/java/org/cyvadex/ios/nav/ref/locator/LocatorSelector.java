/*
 * Picks a delegate for a FusedLocator from a configured value. check compares the value, ignoring
 * case, against entries of a ten-entry string table that the static block builds. On a match it
 * records the name, installs the matching locator step and connects it to the owner's parent and
 * context. A selection is made only while the owner has no delegate and the value differs from its
 * current name.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ValueChecker;

/**
 * Replaces the delegate of a {@link FusedLocator} according to a selected name.
 */
public class LocatorSelector implements ValueChecker {
    public final FusedLocator owner;

    /**
     * Construct a selector for the given locator.
     * @param cid the owner context
     */
    public LocatorSelector(FusedLocator cid) {
        owner = cid;
    }

    /**
     * Determine if a given string is a new selection.
     * @param val the string to test
     * @return true if it differs from the current name and no delegate is set
     */
    private boolean isNewSelection(String val) {
        // equals is called on val, so a null value throws NullPointerException here; this
        // comparison is case-sensitive, unlike the matching in check.
        if (! val.equals(FusedLocator.getName(owner))) {
            // Once any delegate is installed, every later value is rejected, so the first
            // successful match stays in place.
            if (FusedLocator.getDelegate(owner) == null) 
                return true;
            else return false;
        } else return false;
    }

    /* (non-Javadoc)
     * @see 
     * org.cyvadex.ios.common.conf.ValueChecker#check(java.lang.String, java.lang.String)
     */
    @Override
    public boolean check(String name, String value) {
        // Values rejected here change nothing, yet check still returns true.
        if (isNewSelection(value)) {
            // Entries are tried in the order 7, 0, 1, 5, 9, 3, 4, 2, and the first match wins;
            // setConnections must follow setDelegate because it reads the delegate back from the
            // owner.
            if (strings[7].equalsIgnoreCase(value)) {
                FusedLocator.setName(owner, value);
                FusedLocator.setDelegate(owner, new LocationRefresher());
                FusedLocator.getDelegate(owner).setConnections(FusedLocator.getParent(owner), owner.context);
            } else if (strings[0].equalsIgnoreCase(value)) {
                FusedLocator.setName(owner, value);
                FusedLocator.setDelegate(owner, new StartupTimeoutTask());
                FusedLocator.getDelegate(owner).setConnections(FusedLocator.getParent(owner), owner.context);
            } else if (strings[1].equalsIgnoreCase(value)) {
                FusedLocator.setName(owner, value);
                FusedLocator.setDelegate(owner, new SiteLocator());
                FusedLocator.getDelegate(owner).setConnections(FusedLocator.getParent(owner), owner.context);
            } else if (strings[5].equalsIgnoreCase(value)) {
                FusedLocator.setName(owner, value);
                FusedLocator.setDelegate(owner, new RouteLocator());
                FusedLocator.getDelegate(owner).setConnections(FusedLocator.getParent(owner), owner.context);
            } else if (strings[9].equalsIgnoreCase(value)) {
                FusedLocator.setName(owner, value);
                // Both dual-source branches install the strategy returned by the wrapper, not the
                // wrapper itself; this one passes entry 8 and the other passes entry 6.
                DualSourceLocator gpDsl = new DualSourceLocator(strings[8]);
                FusedLocator.setDelegate(owner, gpDsl.getStrategy());
                FusedLocator.getDelegate(owner).setConnections(FusedLocator.getParent(owner), owner.context);
            } else if (strings[3].equalsIgnoreCase(value)) {
                FusedLocator.setName(owner, value);
                org.cyvadex.ios.nav.ref.locator.DualSourceLocator dsl =
                        new DualSourceLocator(strings[6]);
                FusedLocator.setDelegate(owner, dsl.getStrategy());
                FusedLocator.getDelegate(owner).setConnections(FusedLocator.getParent(owner), owner.context);
            } else if (strings[4].equalsIgnoreCase(value)) {
                FusedLocator.setName(owner, value);
                FusedLocator.setDelegate(owner, new BiasFilter());
                FusedLocator.getDelegate(owner).setConnections(FusedLocator.getParent(owner), owner.context);
            } else if (strings[2].equalsIgnoreCase(value)) {
                FusedLocator.setName(owner, value);
                FusedLocator.setDelegate(owner, new Writer());
                FusedLocator.getDelegate(owner).setConnections(FusedLocator.getParent(owner), owner.context);
            }
            // Runs for every new selection even when no entry matched; the name then changes but
            // the delegate stays null, so a later, different value can still select.
            FusedLocator.setName(owner, value);
        }
        // The name argument is unused.
        return true;
    }
    public static final String[] strings;
    static {
        // decodes the string table
        String[] a;
        int n;
        int n2;
        int n3;
        int n5;
        a = new String[10];
        // n3 counts rounds from -1 and n5 is the slot written, so rounds fill slots 0 to 9 and the
        // loop stops after slot 9, when n3 is 8.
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
                // e.g. position 7 gives 7 % 5 = 2, which selects 42.
                array[n] = (char)(n2 ^ (n4 != 0 ? n4 != 1 ? n4 != 2 ? n4 != 3 ? 38 : 18 : 42 : 58 : 37));
            }
            String actual = new String(array).intern();
            a[n5] = actual;
            if (n3 == 8) break;
            string = "";
            ++n3;
            n5 = n3 + 1;
        }
        strings = a;
    }
}
