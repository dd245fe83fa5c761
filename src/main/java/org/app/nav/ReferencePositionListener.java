package org.app.nav;

import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.pos.Position3D;

/** Receives the reference position (with its accuracy) fixed for a source (NavigationModel). */
public interface ReferencePositionListener {

	void onReferencePosition(TypedRecord source, Position3D referencePosition, short accuracy);
}
