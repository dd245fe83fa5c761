/*
 * Sends a navigation record from a target entity to recipient entities chosen by a subclass, then
 * tells registered listeners about it. dispatch first checks that the target's data source is
 * enabled. It serializes the record into a Record owned by the target and adds a Stamp for each
 * enabled recipient returned by findTargets. It then hands the Record to the target and passes the
 * target's handle, with a map keyed by the recipients' handles, to every listener. Log text comes
 * from a string table that the static initializer builds once.
 */
package org.app.nav;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Kind;
import org.cyvadex.ios.common.Record;
import org.cyvadex.ios.common.Stamp;
import org.cyvadex.ios.common.TypedRecord;

public abstract class AbstractNavNotifier
{

    public static int counter;
    public static final String[] strings;
    public final static Logger logger = Logger.getLogger(AbstractNavNotifier.class);

    public final List<DispatchListener> listeners = new ArrayList<DispatchListener>();

    // Decodes the string table.
    static {
        // Three passes of the loop fill slots 0, 1 and 2 in that order, and the table is published
        // to strings only on the last pass. The step value -1 selects slot 0, 0 selects slot 1 and
        // 1 selects slot 2.
        String[] table = new String[3];
        String encoded = "";
        int step = -1;
        int index = 0;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int key = pos % 5;
                // Each character is XORed with a key chosen by its position modulo 5, so the same
                // position always gets the same key.
                chars[pos] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 29 : 85 : 98 : 20 : 81));
            }
            String decoded = new String(chars).intern();
            if (step != 0) {
                if (step != 1) {
                    table[index] = decoded;
                    encoded = "";
                    step = 0;
                    index = 1;
                    continue;
                }
                table[index] = decoded;
                strings = table;
                break;
            }
            table[index] = decoded;
            encoded = "";
            step = 1;
            index = 2;
        }
    }

    /**
     * Send a record to the target and to the ready entities found for it.
     *
     * @param record contain the content.
     */
    public boolean dispatch(NavRecord record, NavEntity target) {
        // A disabled target returns true without sending anything or notifying listeners, so true
        // alone does not show that a record went out.
        if (!isReady(target)) {
            return true;
        }
        Record r = new Record(Kind.NAV_RECORD);
        Collection<NavEntity> targets = findTargets(target);
        boolean result = true;
        try {
            r.setValue(NavRecord.serialize(record));
            r.setOwner(new Stamp(target.getId()));
            // Only the keys carry information; every value put in this map is null.
            Map<TypedRecord, Object> roles = new HashMap<TypedRecord, Object>();
            for (Iterator<NavEntity> i = targets.iterator(); i.hasNext(); ) {
                NavEntity entity = i.next();
                // Each recipient is checked on its own, so disabled entities are left out of both
                // the Record items and the listener map.
                if (isReady(entity)) {
                    logger.trace(
                            new StringBuilder(strings[2])
                            .append(target.getId()).append(strings[1]).append(entity.getId())
                            .toString());
                    r.addItem(new Stamp(entity.getId()));
                    roles.put(org.cyvadex.ios.common.HandlePool.getHandle(entity.getId()), null);
                }
            }
            ((NavEntityImpl) target).dispatch(r);
            notifyListeners(org.cyvadex.ios.common.HandlePool.getHandle(target.getId()), roles);
        } catch (IOException ex) {
            // An IOException from any step in the try block skips the listener notification if it
            // is thrown before it, and turns the result to false.
            logger.error(strings[0], ex);
            result = false;
        }
        return result;
    }

    private boolean isReady(NavEntity s) {
        if (s.getDataSource().isEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Subclasses decide which entities receive a dispatch; dispatch still filters the returned
     * entities by isReady.
     */
    public abstract Collection<NavEntity> findTargets(NavEntity s);    

    public void notifyListeners(TypedRecord target,
            Map<TypedRecord, Object> roles) {
            // Listeners run one after another on the dispatching thread, in the order they were
            // added to the list.
            for (DispatchListener listener : listeners) {
                listener.notify(target, roles);
            }
    }
}
