package org.cyvadex.ios.nav.pos;

import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.startup.Lifecycle;
import org.app.nav.PositionListener2;

public interface PositionProvider extends Lifecycle{
	public TypedRecord getKey();
	public boolean accepts(PositionListener2 pl);
	public Position3D getPosition();
	public void register(PositionListener2 pl);
}
