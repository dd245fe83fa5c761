/*
 * Lifecycle-managed source of positions that exposes its key record and current position, and
 * checks and registers fix listeners.
 */
package org.cyvadex.ios.nav.pos;

import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.startup.Lifecycle;
import org.app.nav.FixListener;

public interface PositionProvider extends Lifecycle{
	public TypedRecord getKey();
	public boolean accepts(FixListener pl);
	public Position3D getPosition();
	public void register(FixListener pl);
}
