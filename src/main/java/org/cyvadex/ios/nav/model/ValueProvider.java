/*
 * Component interface whose provide method returns an object on request.
 */
package org.cyvadex.ios.nav.model;

import org.cyvadex.ios.common.startup.Component;

public interface ValueProvider extends Component {

    Object provide();
}
