/*
 * Stores indexed attribute values as one Hashtable per SecondaryProfile index, each mapping a
 * position to its value. Lookups go first by slot, then by position. A slot's table is created on
 * its first write, and the slot array grows to the current secondary profile count.
 */
package org.cyvadex.ios.nav.pos;

import java.util.Hashtable;

public class IndexedPositionTable {
	
	public Object[] slots = new Object[SecondaryProfile.getInstanceCount()];

	public Object getValue(Position2D pf, SecondaryProfile attr) {
	    // An empty array, an index past the end or a slot never written all read as null.
	    if(slots.length == 0)
	        return null;
	    
	    if(attr.index>=slots.length)
	        return null;
	    
	    if(slots[attr.index] == null)
	        return null;
	    
		@SuppressWarnings("unchecked")
		Hashtable<Position2D, Object> h = ((Hashtable<Position2D, Object>) slots[attr.index]);
		// The lookup depends on Position2D's equals and hashCode.
		return h.get(pf);
	}

	public void setValue(Position2D pf, SecondaryProfile attr, Object value) {
	    this.ensureCapacity(attr);
	    
	    if(slots[attr.index] == null)
	        slots[attr.index] = new Hashtable<Position2D, Object>();
		@SuppressWarnings("unchecked")
		Hashtable<Position2D, Object> h = ((Hashtable<Position2D, Object>) slots[attr.index]);
		
		// Hashtable rejects null keys and values, so storing a null value throws
		// NullPointerException.
		h.put(pf, value);
		
	}
	
	public void ensureCapacity(SecondaryProfile attr) {
        if (attr.index >= slots.length) {
            Object[] temp = new Object[SecondaryProfile.getInstanceCount()];
            System.arraycopy(slots, 0, temp, 0, slots.length);
            slots = temp;
        }
    }
}
