/*
 * Component subtype that adds no methods; EventBus files components under it when a class lists it
 * directly.
 */
package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.Component;

public interface Subscriber extends Component {
}
