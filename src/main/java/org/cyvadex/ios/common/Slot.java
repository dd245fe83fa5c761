/*
 * Ties an id and a name to the Lookup sink that registered it and to the listener bound later, and
 * counts references. refCount rises on acquire and falls on release but never goes below zero;
 * those two methods take no lock, while the sink, name and listener accessors do.
 */
package org.cyvadex.ios.common;

public class Slot {
	public int refCount;
	public Lookup sink;
	public PacketTypes listener;
	public int id;
	public String name;

	public Slot(final Lookup sink, final int id, final String name) {
		this.setSink(sink);
		this.setId(id);
		this.setName(name);
	}

	public synchronized Lookup getSink() {
		return sink;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public synchronized void setName(final String name) {
		this.name = name;
	}

	public synchronized void setSink(final Lookup sink) {
		this.sink = sink;
	}

	public synchronized void setListener(final PacketTypes l) {
		this.listener = l;
	}

	public synchronized PacketTypes getListener() {
		return listener;
	}

	public void acquire() {
		refCount++;
	}

	public void release() {
		a: do {
			if(refCount<=0) {
				break a;
			}
			refCount--;
		} while(false);
	}

	public int getId() {
		return id;
	}
}
