/*
 * A component that also reports a name and a version.
 */
package org.cyvadex.ios.common.startup;

public interface ApplicationInterface extends Component {
    String getName();

    String getVersion();
}
