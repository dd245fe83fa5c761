/*
 * Declares a candidate that pairs a reference point with a float score and can be ordered against
 * other candidates.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.nav.ref.ReferencePoint;

public interface Candidate extends Comparable<Candidate> {
	void setPoint(final ReferencePoint point);
	void setScore(final float score);
	ReferencePoint getPoint();
	float getScore();
	@Override
	String toString();
}
