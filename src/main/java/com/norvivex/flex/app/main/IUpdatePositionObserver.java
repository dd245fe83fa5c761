/*
 * Callback through which an implementer receives each new Position3D.
 */
package com.norvivex.flex.app.main;

import org.cyvadex.ios.nav.api.pos.Position3D;

public interface IUpdatePositionObserver {
    void updatePosition(Position3D pos);
}
