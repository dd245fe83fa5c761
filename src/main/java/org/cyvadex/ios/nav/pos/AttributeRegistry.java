/*
 * Keeps one global name-to-profile map and routes attribute values by kind. Indexed values live in
 * the shared IndexedPositionTable, keyed per position. Extension values live on the profile
 * itself, and per-position values live in an AttributeStore attached to the position. The creating
 * lookups return any profile already registered under the name, whatever its kind, and otherwise
 * create and register one of the requested kind.
 */
package org.cyvadex.ios.nav.pos;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class AttributeRegistry {

	public final static AttributeRegistry instance = new AttributeRegistry();

	public static IndexedPositionTable indexedStore = new IndexedPositionTable();

	public static Map<String, Profile> attributes = new HashMap<String, Profile>();

	public Profile indexedAttribute(String name) {
		Profile prf = lookupAttribute(name);
		if (prf != null)
			return prf;

		prf = new SecondaryProfile(name);
		attributes.put(name, prf);
		return prf;
	}

	public Profile extensionAttribute(String name) {
		Profile prf = lookupAttribute(name);
		if (prf != null)
			return prf;

		prf = new ExtendedProfile(name);
		attributes.put(name, prf);
		return prf;
	}

	/**
	 * Copies the map values into an array in HashMap iteration order, which is unspecified.
	 */
	public Profile[] allAttributes() {
		Profile[] result = new Profile[attributes.size()];
		int i = 0;
		for (Iterator<Profile> it = attributes.values().iterator(); it.hasNext();) {
			result[i++] = it.next();
		}
		return result;
	}

	public Profile plainAttribute(String name) {
		Profile prf = lookupAttribute(name);
		if (prf != null)
			return prf;

		// The StrategyFactory result is not put in the map, so the next call for the name looks it
		// up again.
		prf = StrategyFactory.lookup(name);
		return prf;
	}

	public Profile lookupAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * PER_POSITION is routed to attributeByName, which creates a PrimaryProfile; any other kind,
	 * including null, falls through to plainAttribute.
	 */
	public Profile attributeOfKind(String name, AttributeKind tpe) {
		if (tpe == AttributeKind.EXTENSION)
			return this.extensionAttribute(name);
		if (tpe == AttributeKind.PER_POSITION)
			return this.attributeByName(name);
		if (tpe == AttributeKind.INDEXED)
			return this.indexedAttribute(name);
		return this.plainAttribute(name);

	}

	public Profile attributeByName(String name) {
		Profile prf = lookupAttribute(name);
		if (prf != null)
			return prf;

		prf = new PrimaryProfile(name);
		attributes.put(name, prf);
		return prf;
	}

	/**
	 * Casts by kind: an indexed profile must be a SecondaryProfile, an extension profile an
	 * ExtendedProfile, and any other a PrimaryProfile, or a ClassCastException follows.
	 */
	public Object getValue(Position2D pf, Profile attr) {
		if (attr.type == AttributeKind.INDEXED)
			return indexedStore.getValue(pf, (SecondaryProfile) attr);

		if (attr.type == AttributeKind.EXTENSION)
			return ((ExtendedProfile) attr).extension;

		AttributeStore store = pf.store;
		return store == null ? null : store.valueOf((PrimaryProfile) attr);
	}

	public void setValue(Position2D pf, Profile attr, Object value) {
		if (attr.type == AttributeKind.INDEXED) {
			indexedStore.setValue(pf, (SecondaryProfile) attr, value);
			return;
		}

		if (attr.type == AttributeKind.EXTENSION) {
			((ExtendedProfile) attr).extension = value;
			return;
		}

		// The position's store is created on its first per-position write.
		AttributeStore store = pf.store;
		if (store == null) {
			store = new AttributeStore(pf);
			pf.store = store;
		}

		store.setValue((PrimaryProfile) attr, value);
	}

}
