/*
 * Walks the location tree depth-first, handing each child to the visitor before its own children.
 * The walk descends into a child only when the visitor returns true. A false result from the
 * visitor or a subtree ends the remaining siblings and propagates false upward.
 */
package org.cyvadex.ios.nav.model;

import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.location.Location;

/**
* Traverses the location tree depth-first and hands each child location to a
* visitor.
*
* @see EntityVisitor
*/
public class LocationTraverser {

    public LocationTraverser() {};

    public boolean traverse(Location location, EntityVisitor visitor) {

        boolean flag = ModelGlobals.initialized;
        int i = 0;

        if (location == null) {
            return false;
        }

        boolean cont = true;

        Entity[] children = location.getChildren();

        if (!flag && (i >= children.length)) {
            return cont;
        }

        do {
            // Every child must be a Location, or this cast fails.
            Location child = (Location) children[i];

            cont = visitor.visit(child);

            if (cont) {
                cont = traverse(child, visitor);
            }

            i++;
        } while (!flag && (i < children.length) && cont);

        return cont;
    }


}
