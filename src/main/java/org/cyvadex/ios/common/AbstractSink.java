/*
 * Abstract base type that only adds the Marker4 interface and declares no members of its own.
 */
package org.cyvadex.ios.common;

public abstract class AbstractSink implements Marker4 {
}
