package org.cyvadex.ios.common;

/** Root of the listener types. */
public interface BaseListener {
}
