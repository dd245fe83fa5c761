/*
 * Extends DeviceDriver with per-source priority, state and protocol configuration, all addressed
 * by a long id, plus raw byte write and read addressed by an Object target or source.
 */
package org.cyvadex.ios.nav.dev.serial;

import org.cyvadex.ios.common.dev.DeviceDriver;
import org.cyvadex.ios.common.dev.ProtocolConfiguration;

public interface SerialDriver extends DeviceDriver {

	int getPriority (long sourceId);
	int getState (long sourceId);
	boolean setConfiguration (long sourceId, ProtocolConfiguration config);
	boolean write (Object target, byte [] data);
	byte [] read (Object source);
	ProtocolConfiguration getConfiguration (long sourceId);

}
