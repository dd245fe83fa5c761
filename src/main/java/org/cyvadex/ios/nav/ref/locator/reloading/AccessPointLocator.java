package org.cyvadex.ios.nav.ref.locator.reloading;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.cyvadex.ios.nav.model.LocationRing;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.AccessPoint;

public class AccessPointLocator {
	
	public AccessPointContent content;
	public Hashtable<Long, AccessPoint> accessPoints;
	public Location previousLocation;
	public Location lastLocation;
	public Location currentLocation;

	public final ReloadingLocator owner;

	public boolean reloadMode;

	public int[] lastIndices;

	public static final String[] messages = {
		decode("1&J_IZ8 d`jJ\u0011abn|9bij\"T"),
		decode("1&J_IZ83hyNt\u0018@bk}N-"),
		decode("]\\!7-NH+^ynl\u001dbc|6\u0007dwj0]00?"),
		decode("]\\!7-NH+^ynl\u001dbc|%Icxct")};

	public Hashtable cubeTable;

	public AccessPointLocator(
			ReloadingLocator locator
	) {
		owner = locator;
		cubeTable = new Hashtable<>();
	}

	// decodes an obfuscated string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 15; break;
				case 1: key = 24; break;
				case 2: key = 116; break;
				default: key = 13; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public Location locate(Position3D pos){
		Location tmpLocation = ReloadingLocator.findLocationOf(owner, pos, previousLocation);
		if(tmpLocation == null){
			previousLocation = null;
			return null;
		}
		return ReloadingLocator.findLocationWithContentOf(owner, tmpLocation, ReloadingLocator.getAccessPointKey(owner));
	}
	
	public ContentCube getCube(){
		Object cube = null;
		if(ReloadingLocator.getFirstPositionMacNameKey(owner) != null){
			Location base = LocationRing.getRoot();
			cube = base.content.get(ReloadingLocator.getFirstPositionMacNameKey(owner)); 
			if((cube != null) && (((ContentCube)cube).getTiledContentHandler()) != null)
			{
				return ((ContentCube)cube);
			}
		}
		return null;
	}
	
	public Map<Long, AccessPoint> getAccessPoints(Position3D pos) {
		try {
			Location tmpLocation = ReloadingLocator.findLocationOf(owner, pos, previousLocation);
			if(tmpLocation == null){
				tmpLocation = LocationRing.getRoot();
			}
			if(tmpLocation != previousLocation){
				previousLocation = tmpLocation;
				
				currentLocation = ReloadingLocator.findLocationWithContentOf(owner, previousLocation, ReloadingLocator.getAccessPointKey(owner));
				Object cube = null;
				if(currentLocation == null){
					return null;
				}else if(currentLocation != lastLocation){
					lastLocation = currentLocation;
					cube = currentLocation.content.get(ReloadingLocator.getAccessPointKey(owner));
					if(cube != null){
						content = ((AccessPointContent)(((ContentCube)cube).getTiledContentHandler()));
						reloadMode = content.ReloadMode;
						accessPoints = null;
					}else{
						return null;
					}
				}
			}
			if(content != null){
				if(reloadMode && pos != null && pos.valid)
				{
					reloadMode = true;
					int thisIndices[] = content.toIndex(pos);
					if(accessPoints != null && content.sameIndex(lastIndices, thisIndices))
						return accessPoints;
					lastIndices = thisIndices;
					long startTime = System.currentTimeMillis();
					cubeTable = content.collectTiles(lastIndices, cubeTable);
					accessPoints = new Hashtable<>();
					ArrayList l;
					for(Enumeration values = cubeTable.elements(); values.hasMoreElements();){
						if((l = (ArrayList)(values.nextElement())) != null){
							for(int i = 0; i < l.size(); i++)
							{
								AccessPoint ap = (AccessPoint) l.get(i);
								accessPoints.put(ap.getId(), ap);
							}

						}
					}
					System.out.println((new StringBuilder()).append(messages[0]).append(System.currentTimeMillis() - startTime).toString());
					if(accessPoints.size() != 0)
						return accessPoints;
					else
					{
						System.out.println(messages[2]);
						return null;
					}
				}
				if(accessPoints != null)
					return accessPoints;
				long startTime = System.currentTimeMillis();
				reloadMode = false;
				accessPoints = new Hashtable<>();
				Object values[] = ((ContentCube)(currentLocation.content.get(ReloadingLocator.getAccessPointKey(owner)))).getAllValues();
				ArrayList l;
				for(int i = 0; i < values.length; i++)
					if((l = (ArrayList)values[i]) != null)
					{
						for(int j = 0; j < l.size(); j++)
						{
							AccessPoint ap = (AccessPoint)l.get(j);
							accessPoints.put(ap.getId(), ap);
						}

					}
				System.out.println((new StringBuilder()).append(messages[1]).append(System.currentTimeMillis() - startTime).toString());
				if(accessPoints.size() != 0)
					return accessPoints;
				else
				{
					System.out.println(messages[2]);
					return null;
				}
			}
		} catch (ClassCastException e) {
			e.printStackTrace();
			previousLocation = null;
			lastLocation = null;
			return null;
		}
	
		if(accessPoints == null)
		{
			System.out.println(messages[3]);
			return null;
		}
		if(accessPoints.size() != 0)
			return accessPoints;
		System.out.println(messages[2]);
		return null;
	}
}
