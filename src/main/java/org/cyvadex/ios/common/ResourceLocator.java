package org.cyvadex.ios.common;

/** Names a resource that a {@link ResourceEntry} opens. */
public interface ResourceLocator {
	/** @return the path of the resource */
	String getName();
}
