/*
 * Profile of kind EXTENSION that carries one arbitrary extension object.
 */
package org.cyvadex.ios.nav.pos;

public class ExtendedProfile extends Profile
{
	public static final long serialVersionUID = 1L;
	
	public Object extension;
	
	public ExtendedProfile(String name)
	{
		super(name);
		type = AttributeKind.EXTENSION;
	}
}
