/*
 * Callback contract for receiving the nearest reference point and each new reference set, with a
 * flag saying whether that set was merged, and for reporting readiness.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.nav.ref.Fingerprint;
import org.cyvadex.ios.nav.ref.ReferencePoint;

public interface ReferenceListener 
{
	public void onReferencePoint(ReferencePoint nearest);

	public void onReferenceSet(Fingerprint referenceSet, boolean merged);

	public boolean isReady();
}
