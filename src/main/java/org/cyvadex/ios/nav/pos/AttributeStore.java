/*
 * Holds per-position attribute values in an array indexed by PrimaryProfile.index. The array is
 * sized from the primary profile count when the store is created and grows on write. Indexed and
 * extension kinds are handed back to AttributeRegistry with the owning position, so callers can
 * use one store for every kind.
 */
package org.cyvadex.ios.nav.pos;

public class AttributeStore {
    /**
     * Profiles created after this store have indices past the end until a write grows the array.
     */
    public Object[] values = new Object[PrimaryProfile.getInstanceCount()];
    public Position2D owner;
    public static final long serialVersionUID = 1;
    
    public AttributeStore(Position2D owner) {
        this.owner = owner;
    }

    public Object valueOf(Profile attr) {
        if (attr == null)
            return null;

        if (attr.type == AttributeKind.INDEXED || attr.type == AttributeKind.EXTENSION)
            return AttributeRegistry.instance.getValue(this.owner, attr);

        PrimaryProfile ka = (PrimaryProfile) attr;
        
        // Reads past the end return null and never grow the array.
        if(ka.index>=values.length)
            return null;
        
        if (ka.index == 0 && values.length == 0)
            return null;

        return values[ka.index];
    }

    public void setValue(Profile attr, Object value) {
        if (attr.type == AttributeKind.INDEXED || attr.type == AttributeKind.EXTENSION) {
            AttributeRegistry.instance.setValue(this.owner, attr, value);
            return;
        }

        PrimaryProfile ka = (PrimaryProfile) attr;
        this.ensureCapacity(ka);
        values[ka.index] = value;
    }

    public void ensureCapacity(PrimaryProfile attr) {
        // Grows to the current primary profile count and copies existing entries; with five
        // profiles, a length-2 store written at index 4 becomes length 5.
        if (attr.index >= values.length) {
            Object[] temp = new Object[PrimaryProfile.getInstanceCount()];
            System.arraycopy(values, 0, temp, 0, values.length);
            values = temp;
        }
    }

    /**
     * Replaces the array with a shallow copy of the other store's values; owner is left unchanged.
     */
    public void copyFrom(AttributeStore fromStore) {
        values = new Object[fromStore.values.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = fromStore.values[i];
        }
    }
}
