/*
 * Keeps lists of access points per tile cell and gathers the cells around a tile. applyChange maps
 * a point to tile indices with toIndex, reads that cell and passes its value to addPoint or
 * removePoint, which each return the list to use as the new cell value. collectTiles builds the
 * neighbourhood around a tile, loads any cells not yet in the caller's table and returns only the
 * neighbours that were found. The static initializer fills the shared strings before any instance
 * exists.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.ref.AccessPoint;

public class AccessPointContent extends TiledContentHandler implements Serializable   {
   
	public static final long serialVersionUID = 1;
	
	/**
	 * Filled once by the static initializer: index 1 becomes each instance's content type name and
	 * index 0 is printed by removePoint.
	 */
	public static final String[] strings;
	public static transient String staticText;

    /**
     * Changes the given array in place: each char is XORed with one of five constants picked by
     * index mod 5, so the char at index 7 uses 7 % 5 = 2 and is XORed with 11. The result is
     * interned.
     */
    public static String decode(char[] cs) {
    	int csLength = cs.length;

    	for (int c = 0; csLength > c; ++c)
    	  switch (c % 5) {
    	  case 0:
    		cs[c] = (char) ((int) cs[c] ^ 96);
    		break;
    	  case 1:
    		cs[c] = (char) ((int) cs[c] ^ 122);
    		break;
    	  case 2:
    		cs[c] = (char) ((int) cs[c] ^ 11);
    		break;
    	  case 3:
    		cs[c] = (char) ((int) cs[c] ^ 84);
    		break;
    	  default:
    		cs[c] = (char) ((int) cs[c] ^ 120);
    	  }

     return new String(cs).intern();
    } 

   /**
    * Copies the string's chars and XORs the char with 'x' only when there is exactly one char; an
    * empty or longer array is returned as it is.
    */
   public static char[] xorChars(String s) {
     char[] cs = ((String) s).toCharArray();
     if (cs.length == 1)
    	 cs[0] ^= 'x';
     return cs;    	 
    } 

    static { 
      String[] decoded = new String[2];
      decoded[0] = decode(xorChars(""));
      decoded[1] = decode(xorChars(""));
      strings = decoded;
      staticText = decode(xorChars(""));
    } 
    /**
     * This initializer runs after super(location) returns but before the constructor body, so the
     * superclass constructor cannot see this value; only the body copies it into ContentType.
     */
    public transient String contentTypeName = strings[1];
    
      public Hashtable info = new Hashtable();
      
      public AccessPointContent(Location location) {
         super(location);
         ContentType = contentTypeName;
        }

	/**
	 * With a null value a new ArrayList is created and returned, so the caller must keep the
	 * returned object. Otherwise the point is appended to the existing list, and duplicates are
	 * kept.
	 */
	public  Object addPoint(Object oldValue, AccessPoint newPoint) {
	   List newList;	   
	   if (oldValue != null) {
          newList =((List) oldValue);
        }
        
        else  {
             newList = new ArrayList();
             oldValue = newList;
        }
	    
	    newList.add(newPoint);	
	    return oldValue;
	  }

	
	/**
	 * A null tileSet is replaced with a new table, and null tiles return it unchanged. The third
	 * size entry selects 9 or 27 neighbours, but keys use only x and y. tileSet is changed in
	 * place and acts as a cache between calls.
	 */
	public Hashtable  collectTiles(int tiles[], Hashtable tileSet) {
	  String tileKeys[];
	  String tileKey;
	  List tilesList;
	  Object l; 
	  if (tileSet==null) { tileSet= new Hashtable(); }
	  if (tiles == null) return tileSet;
	  
	  if (getSize()[2] == 1) {
	      // the 3 x 3 tiles around the given tile
		  tilesList = new Vector(9);
		  for (int yTileStep = -1; yTileStep <= 1; yTileStep++) {
			  for (int xTileStep = -1; xTileStep <= 1; xTileStep++) {
				  tilesList.add(new int[] {tiles[0] + xTileStep, tiles[1] + yTileStep});
			  }
		  }
	  } else {
		  // the 3 x 3 x 3 tiles around the given tile; only the first two entries are used for the keys
		  tilesList = new Vector(27);
		  for (int yTileStep = -1; yTileStep <= 1; yTileStep++) {
			  for (int xTileStep = -1; xTileStep <= 1; xTileStep++) {
				  for (int zTileStep = -1; zTileStep <= 1; zTileStep++) {
					  tilesList.add(new int[] {tiles[0] + xTileStep, tiles[1] + yTileStep, tiles[1] + zTileStep});
				  }
			  }
		  }
	  }

	  // loads the tiles that are not in the tile set yet
	  tileKeys = new String[tilesList.size()];
	  for (int index = 0; index < tilesList.size(); index++) {
		  int[] tile = (int[])tilesList.get(index);
		  // The key joins x and y with no separator, so tile {5,7} gives the neighbour keys "46"
		  // through "68".
		  tileKey = tile[0]+""+tile[1]; 
		  tileKeys[index] = tileKey;		
		  // Only missing keys are read, always at z = 1. Null cells are not stored, so they are
		  // tried again on the next call.
		  if (!tileSet.containsKey(tileKey)) {
			  Object value = contentCube.getCell(tile[0], tile[1], 1);
			  if (value != null) {
				  tileSet.put(tileKeys[index], value);
			  }
		  }//if, tileset not existing
	  }

	  // keeps only the tiles around the given tile
	  Hashtable result = new Hashtable();
	  for (int index = 0; index < tileKeys.length; index++) {
		  l = tileSet.get(tileKeys[index]);
		  if (l != null) {
			  result.put(tileKeys[index], l);
		  }
	  }
	  return result;
    }//collectTiles()

	
	/**
	 * Returns false only for a null point, and true for any mode. Only 'a' and 'r' change the
	 * value; any other mode only reads the cell.
	 */
	public boolean applyChange(AccessPoint content, char mode) {
	    int[] pointOrigin;
	    int tileX, tileY, tileZ;
	    if (content==null) return false;
	    pointOrigin=toIndex(content);
	    tileX=pointOrigin[0];
	    tileY=pointOrigin[1];
	    tileZ=pointOrigin[2];
	    
	    cachedValue = getCell(tileX, tileY, tileZ);
		if (mode == 'a') {  
		  
		  cachedValue = addPoint(cachedValue, content);	
	    }
	    
			if (mode == 'r')  {
			  cachedValue = removePoint(cachedValue, content);;
	    }
	    return true;
    }
	
	
  
	/**
	 * Compares by getId() and removes at most one entry. A null value yields a new empty list, and
	 * no match leaves the list unchanged.
	 */
	public Object removePoint(Object oldValue, AccessPoint existingPoint) {
      List existingList;
       int existingListLen=0;
       AccessPoint point;
       if (oldValue == null){
            existingList = new ArrayList();
            oldValue = existingList;
          }
      
      else {              
             existingList = ((List) oldValue);
             existingListLen = existingList.size();
             
             // only the first point with the same id is removed
             for (int index = 0; index < existingListLen; index++) {
               point = (AccessPoint)existingList.get(index);
               if (point.getId()== existingPoint.getId()) {
                  existingList.remove(index);
                  System.out.println(strings[0]);
                  // The break is required because removal shifts later entries and existingListLen
                  // is now one too large.
                  break;
               }
             }
        } //else
       return oldValue;
  }//removePoint()
}//AccessPointContent{}
