package org.cyvadex.ios.nav.api.control;

import org.cyvadex.ios.common.startup.ApplicationInterface;

/**
 * Application control contract.
 */
public interface BaseApplicationControl extends ApplicationInterface {
}
