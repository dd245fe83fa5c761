/*
 * Indexed profile numbered in creation order by its own static counter, kept apart from
 * PrimaryProfile's; getInstanceCount reports how many exist.
 */
package org.cyvadex.ios.nav.pos;

public class SecondaryProfile extends Profile
{
	public static final long serialVersionUID = 1L;
	public static int instanceCount = 0;
	
	public transient final int index;
	
	public SecondaryProfile(String name)
	{
		super(name);
		type = AttributeKind.INDEXED;
		index = instanceCount++;
	}
	
	public static int getInstanceCount()
	{
		return instanceCount;
	}
}
