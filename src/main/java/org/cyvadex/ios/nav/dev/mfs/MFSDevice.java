package org.cyvadex.ios.nav.dev.mfs;

import org.cyvadex.ios.common.dev.Device;

/** A magnetic field sensor. */
public interface MFSDevice extends Device {
}
