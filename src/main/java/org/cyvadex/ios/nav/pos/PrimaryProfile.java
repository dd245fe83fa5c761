/*
 * Per-position profile numbered in creation order by a static counter; index is transient, so
 * deserialized instances hold 0.
 */
package org.cyvadex.ios.nav.pos;

public class PrimaryProfile extends Profile
{
	public static final long serialVersionUID = 1L;
	public static int instanceCount = 0;
	
	public transient final int index;
	
	public PrimaryProfile(String name)
	{
		super(name);
		type = AttributeKind.PER_POSITION;
		index = instanceCount++;
	}
	
	public static int getInstanceCount()
	{
		return instanceCount;
	}
}
