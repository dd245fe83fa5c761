package org.cyvadex.ios.common.api;

/** An identity with a name and a description. */
public interface Identity {
	long getIdentity();

	String getName();

	String getDescription();
}
