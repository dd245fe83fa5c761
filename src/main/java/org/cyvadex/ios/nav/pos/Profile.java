/*
 * Serializable base for named attributes; subclasses assign type in their constructors, otherwise
 * getType returns null.
 */
package org.cyvadex.ios.nav.pos;

import java.io.Serializable;

public abstract class Profile implements Serializable
{
	public static final long serialVersionUID = 1L;
	
	public String name;
	public AttributeKind type;
	
	public Profile(String name)
	{
		this.name = name;
	}
	
	public AttributeKind getType()
	{
		return type;
	}
	
	public String getName()
	{
		return name;
	}
}
