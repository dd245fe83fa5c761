/*
 * Resolves a profile by name: a name equal to the decoded key goes through attributeByName, and
 * every other name goes through indexedAttribute.
 */
package org.cyvadex.ios.nav.pos;

public class StrategyFactory
{ 
	public static final String key;
	
	static
	{
		int[] keys = {86, 107, 46, 41, 88};
		char[] chars = "".toCharArray();
		
		for (int i = 0; i < chars.length; i++) chars[i] = (char) (chars[i] ^ keys[i % 5]);
		key = new String(chars).intern();
	}

	public static Profile lookup(String name)
	{
		Profile result;
		
		// A null name throws NullPointerException.
		if (name.equals(key)) result = AttributeRegistry.instance.attributeByName(name);
		else result = AttributeRegistry.instance.indexedAttribute(name);
		
		return result;
	}
}
