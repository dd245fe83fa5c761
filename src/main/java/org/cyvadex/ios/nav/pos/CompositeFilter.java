/*
 * Chains two position sources: update feeds each new position to first and passes first's
 * resulting position on to second, and getPosition reads from second. Which sources get built
 * depends on the constructor names matching the two decoded strings.
 */
package org.cyvadex.ios.nav.pos;

public class CompositeFilter implements PositionSource
{
	public static final String[] strings = new String[2];
	
	static
	{
		int[] keys = {75, 48, 38, 76, 47};
		String[] encoded = {"", ""};
		
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			
			// Each char is XORed with the key that cycles every five positions.
			for (int i = 0; i < chars.length; i++) chars[i] = (char) (chars[i] ^ keys[i % 5]);
			strings[n] = new String(chars).intern();
		}
	}
	
	public PositionSource first, second;
	
	public CompositeFilter(String firstName, String secondName)
	{
		if (strings[1].equals(firstName)) first = new PositionHistory();
		if (strings[0].equals(secondName)) second = new FilteredPositionSource();
		
		reset();
	}
	
	@Override
	public final Position3D getPosition()
	{
		return second.getPosition();
	}
	
	@Override
	public final void update(Position3D addedPos)
	{
		first.update(addedPos);
		Position3D p = first.getPosition();
		second.update(p);
	}
	
	@Override
	public final void reset()
	{
		first.reset();
		second.reset();
	}
}
