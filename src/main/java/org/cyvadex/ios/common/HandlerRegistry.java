/*
 * Keeps components grouped under the label their describe() returns, so several handlers can share
 * one label. add appends to that label's list and creates the list on first use. find returns the
 * earliest added component for a key, and remove drops one entry and discards a list once it is
 * empty. Each component passed in must implement DescribedLifecycle, or the casts throw
 * ClassCastException.
 */
package org.cyvadex.ios.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.common.startup.DescribedLifecycle;

public class HandlerRegistry implements Registry{
	/**
	 * Each list keeps components in insertion order, and remove never leaves an empty list in the
	 * map.
	 */
	public final Map <String,List<Component>> handlers=new HashMap<String,List<Component>>();

	public static final String messages[]={"","","","","",""};
	static{
		for(int i=0;messages.length>i;i+=1){
			char chars[]=messages[i].toCharArray();
			for(int j=0;chars.length>j;j+=1){
				char x=chars[j];
				switch(j%5){
				case 0:x^=88;break;
				case 1:x^=108;break;
				case 2:x^=90;break;
				case 3:x^=10;break;
				default:
					x^=21;break;
				}
				chars[j]=x;
			}
			messages[i]=new String(chars).intern();
		}
	}

	public final static Logger log;
	static{
		log=Logger.getLogger(HandlerRegistry.class);
	} 

	@Override
	public final Component find(Object key) {
		List<Component> l=handlers.get(key);
		if(l!=null){
			// Index 0 always exists here, because remove takes a label out of the map as soon as
			// its list empties.
			DescribedLifecycle handler=(DescribedLifecycle)l.get(0);
			log.info(messages[4]+key+messages[5]+handler.getClass().getName());
			return handler;
		}
		return null;
	}

	@Override
	public final void clear() {
		handlers.clear();
	}

	@Override
	public final boolean add(Component r) {
		log.info(messages[2]+r.getClass().getName()+messages[3]);
		DescribedLifecycle handler=(DescribedLifecycle)r;
		String label=handler.describe();
		List<Component> l=handlers.get(label);
		if(l==null){
			l=new ArrayList<Component>();
			handlers.put(label, l);
		}
		l.add(r);
		return true;
	}

	@Override
	public final boolean remove(Component r) {
		DescribedLifecycle handler=(DescribedLifecycle)r;
		String label=handler.describe();
		List<Component> l=handlers.get(label);
		if(l!=null){
			l.remove(r);
			log.info(messages[0]+r.getClass().getName()+messages[1]);
			if(l.isEmpty())handlers.remove((Object)label);
		}
		return true;
	}

}
