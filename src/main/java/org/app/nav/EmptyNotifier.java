package org.app.nav;

import java.util.Collection;

/** 
 * No filter - send to every entity.
 */
public class EmptyNotifier extends AbstractNavNotifier {

    @Override
    public Collection<NavEntity> findTargets(NavEntity s) {
        return NavRegistry.getAllEntities();
    }

}
