package org.cyvadex.ios.common.startup;

/**
 * Component that has a name.
 */
public interface NamedComponent extends Component { 
	String getName();
}
