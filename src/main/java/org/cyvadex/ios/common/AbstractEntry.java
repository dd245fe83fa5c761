package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Entry represents a basic key/value pairing. Both key and value are string instances.
 * 
 * @see Registrable
 */
public abstract class AbstractEntry extends AbstractService implements
		Registrable {
	/** This property represents entry identifier */ 
	public final String key;
	/** This property represents an entry mapped value */
	public final String value;
	
	public static boolean initialized2;
	public AbstractEntry(String key,String value) {
		super();
		this.key = key;
		this.value = value;
	}
	
	
}
