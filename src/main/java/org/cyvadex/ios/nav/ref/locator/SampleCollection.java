package org.cyvadex.ios.nav.ref.locator;

import java.util.Random;

/**
 * Interface for a collection of samples
 * 
 */
public interface SampleCollection<T> extends Iterable<T> {

	/**
	 * Attribute getter
	 * @param key
	 *            attribute key
	 * 
	 * @return value of the requested attribute
	 */
	Object getAttribute(final String key);

	/**
	 * Attribute setter
	 * @param key attribute key
	 * @param value attribute value
	 */
	void setAttribute(final String key, final Object value);

	/**
	 * Sets the operating mode
	 * @param mode target operating mode
	 */
	void setMode(final LocatorMode mode);

	/**
	 * @return <code>true</code> if the collection is ready
	 */
	boolean isReady();
	/** Whether fewer than the given number of samples carry the weight (never for a negative number). */
	boolean isDegenerate(final int threshold);
	
	/**
	 * @param waitForMS period of time to wait in milliseconds
	 */
	boolean waitFor(final long waitForMS);

	/**
	 * Adds a sample
	 * 
	 * @param sample
	 *            sample to add
	 * @param lambda
	 *            weight of the sample
	 * @return true if the sample has been successfully added to collection
	 */
	boolean addSample(final T sample, final float lambda);
	
	/**
	 * Reset collection to initial state
	 */
	void reset();

	/**
	 * Empties the collection
	 */
	void clear();

	/**
	 * Returns current sample from collection. 
	 */
	T current();

	/**
	 * Advances to next sample
	 */
	void advance();
	/**
	 * Returns iterator over sample collection.
	 */
	SampleIterator<T> iterator();
	
	Random getRandom();
	
}
