/*
 * Hands out slots with increasing ids to participants and finds them by id or name. register
 * creates the Slot, stores it in both maps, gives it to the participant and bumps nextId. attach
 * adds a slot to a VersionCursor, and bind makes a Committer the slot's listener. Ids start at 0
 * and are not reused; registering a name again points the name at the newer id, while the older
 * slot stays reachable by its id.
 */
package org.cyvadex.ios.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.cyvadex.ios.common.startup.StartupState;

public class SlotRegistry {
	public int nextId;
	public Map<Integer, Slot> slotsById;
	public Map<String, Integer> idsByName;

	public SlotRegistry() {
		final int count = Tag.counter;
		slotsById = Collections.synchronizedMap(new HashMap<Integer, Slot>());
		idsByName = Collections.synchronizedMap(new HashMap<String, Integer>());
		if(StartupState.instanceCount != 0) {
			// Raises the shared Tag.counter by one for each registry built while
			// StartupState.instanceCount is nonzero.
			Tag.counter = count + 1;
		}
	}

	public int idOf(final String name) {
		final Integer n = idsByName.get(name);
		// -1 means the name was never registered.
		return n == null ? -1 : n;
	}

	/**
	 * Returns the new id, or -1 with nothing changed when owner or name is null. Example: on a
	 * fresh registry the first call returns 0 and the second returns 1.
	 */
	public synchronized int register(final Participant owner, final String name) {
		int ret = -1;
		start : {
			a: do {
				if(owner != null && name!=null) {
					final Slot s = new Slot(owner,nextId,name);
					slotsById.put(nextId, s);
					idsByName.put(name,nextId);
					ret = nextId;
					owner.setSlot(s);
					nextId++;
					break start;
				}
			} while(false);
		}
		return ret;
	}

	public synchronized boolean isOwnedBy(final Lookup candidate, final int id) {
		final Slot s = slotsById.get(id);
		boolean ret = false;
		a: do {
			if(s==null) {
				return ret = false;
			}
			// Compares by identity, so an equal but distinct sink does not count as the owner.
			return ret = (s.getSink() == candidate);
		} while(false);
	}

	public boolean attach(final VersionCursor cursor, final int id) {
		boolean ret = false;
		start: {
			a: do {
				// Ids below zero or at or past nextId are rejected before any map lookup.
				if(cursor==null || id<0 || id>=nextId) {
					break start;
				}
				final Slot s = slotsById.get(id);
				b: do {
					if(s==null) {
						return ret = false;
					}
					cursor.addSlot(s);
					ret = true;
				} while(false);
			} while(false);
		}
		return ret;
	}

	public boolean attach(final VersionCursor s, final String name) {
		boolean ret = false;
		a: do {
			if(s==null || name==null) {
				break a;
			}
			final Integer n = idsByName.get(name);
			b: do {
				if(n==null) {
					return ret = false;
				}
				// A null cursor, a null name or an unknown name all give false.
				ret = attach(s, n.intValue());
			} while(false);
		} while(false);
		return ret;
	}

	public synchronized boolean bind(final Committer c, final int id) {
		boolean ret = false;
		start: {
			a: do {
				final Slot s = slotsById.get(id);
				// A slot that already has a listener keeps it and bind returns false; the
				// Committer's slot is set only on success.
				if(s==null || s.getListener()!=null) {
					break a;
				}
				s.setListener(c);
				ret = true;
				c.setSlot(s);
			} while(false);
		}
		return ret;
	}
}
