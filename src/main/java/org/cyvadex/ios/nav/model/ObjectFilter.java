/*
 * Component interface whose accepts method decides whether a given object passes.
 */
package org.cyvadex.ios.nav.model;

import org.cyvadex.ios.common.startup.Component;

public interface ObjectFilter extends Component {

    boolean accepts(Object object);
}
