/*
 * Declares no members of its own, so it only offers ApplicationInterface under another type name.
 */
package org.cyvadex.ios.common.api;

import org.cyvadex.ios.common.startup.ApplicationInterface;

public interface ApplicationContract extends ApplicationInterface {

}
