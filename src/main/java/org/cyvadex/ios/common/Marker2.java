/*
 * Empty marker interface with no methods, so implementing it only tags a type.
 */
package org.cyvadex.ios.common;

public interface Marker2 {
}
