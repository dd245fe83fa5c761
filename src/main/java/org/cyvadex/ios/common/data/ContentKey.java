package org.cyvadex.ios.common.data;

import java.io.Serializable;

/** Key of one value in a {@link DataContainer}, made by the {@link DataStore}. */
public final class ContentKey implements Serializable {
	public static final long serialVersionUID = 1L;

	public final String name;
	public final String dataClass;
	/** Unique number of this key. */
	public final int index;

	public ContentKey(final String name, final String dataClass, final int index) {
		this.name = name;
		this.dataClass = dataClass;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(final Object other) {
		return other instanceof ContentKey && ((ContentKey) other).index == index;
	}

	@Override
	public int hashCode() {
		return index;
	}
}
