/*
 * Declares no methods and serves only as a type for listener implementations.
 */
package org.cyvadex.ios.common;

public interface DeviceListener {
}
