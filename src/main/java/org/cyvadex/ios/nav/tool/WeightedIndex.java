/*
 * Pairs a float weight with an int index, tied to a Sequencer parent, and exposes plain getters
 * and setters.
 */
package org.cyvadex.ios.nav.tool;

public class WeightedIndex {
	
    public float weight;
    public int index;
    public final Sequencer parent;

    public WeightedIndex(final Sequencer parent, final float aWeight, 
    		final int aIndex) {
        this.parent = parent;
        // This first value is overwritten at once, so the stored weight is always aWeight.
        setWeight(Float.MIN_VALUE);
        setWeight(aWeight);
        setIndex(aIndex);
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(final float aWeight) {
        this.weight = aWeight;
    }
    
    /**
     * @param aIndex the index to set
     */
    public void setIndex(final int aIndex) {
        this.index = aIndex;
    }
    
    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }
}
