package org.app.nav;

import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.common.TypedRecord;

public interface LocationListener {
	
	public void onLocation(TypedRecord obj, Location location);
}
