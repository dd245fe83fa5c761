package org.cyvadex.ios.common.startup;

/**
 * Component with custom behavior for component name matching.
 */
public interface NameMatcher extends Component {
	boolean matches(String key);

	/** The start of the names this matcher acts on. */
	String getPrefix();
}
