package org.cyvadex.ios.nav.tool;

public interface Updatable {

	void update(int rawMatch, float weightedMatch, int[] matchingCounts);

	/**
	 * Determines whether this is done.
	 * 
	 * @return <code>true</code> if this is done, <code>false</code> otherwise
	 */
	boolean isDone();
	
}
