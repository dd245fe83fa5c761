package org.cyvadex.ios.nav.model;

import org.cyvadex.ios.nav.model.base.Entity;

/**
* Visitor for the entities handed over by a traverser.
*
* @see LocationTraverser
*/
public abstract class EntityVisitor {

    /**
    *
    * @param traverser LocationTraverser
    * @param args Object[]
    */
    public EntityVisitor(LocationTraverser traverser, Object args[]) {

        this.traverser = traverser;
        this.args = args;
    }

    public final LocationTraverser traverser;

    public Object[] args;

    public abstract boolean visit(Entity entity);
}
