package org.cyvadex.ios.nav.ref.locator;

import java.util.Iterator;

/**
 * Interface for iteration over a sample collection
 * 
 * @param <Sample> type of the elements of the collection
 */
public interface SampleIterator<Sample> extends Iterator<Sample> {

	/**
	 * Returns the weight of current element
	 */
	float getValue();

	/**
	 * set weight of the current element
	 */
	void setValue(float s);

	void adjust(float val);

	
}
