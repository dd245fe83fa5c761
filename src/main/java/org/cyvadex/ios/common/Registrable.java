package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.Component;

/**
 * Marker interface for components that can be registered
 * 
 * @see AbstractEntry
 */
public interface Registrable extends Component{

}
