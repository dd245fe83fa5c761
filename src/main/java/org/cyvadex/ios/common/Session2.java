package org.cyvadex.ios.common;

/** Root of the session handle types. */
public interface Session2 {
}
