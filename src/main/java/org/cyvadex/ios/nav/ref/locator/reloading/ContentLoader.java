/*
 * Abstract RefCountedStartable subclass whose implementations test whether a position is covered,
 * refresh, reload content at a position for a client record, and accept ContentCube arrays.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.startup.RefCountedStartable;
import org.cyvadex.ios.nav.pos.Position3D;

public abstract class ContentLoader extends RefCountedStartable {

    public abstract boolean containsPoint(Position3D pos, boolean checkContained);

    public abstract void refresh();
    
    public abstract void reloadAt(TypedRecord client, Position3D pos);
    
    public abstract void setCubes(ContentCube[] cubes);
    
}//ContentLoader
