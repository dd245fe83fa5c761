/*
 * Holds reference-point content for a tiled location. It keeps a key/value info table, groups 3D
 * positions into clusters over repeated rounds, and rebuilds a layered carpet's point list from a
 * percentage range of its layers. When layers in that range are null, transformValue fetches them
 * through loadCell and appends them. The static initializer fills the string constants once, and
 * the constructor takes its default content type from the first one.
 */
package org.cyvadex.ios.nav.ref.locator.reloading;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.Layered_Carpet;
import org.cyvadex.ios.nav.ref.ReferencePoint;

public class ReferencePointContent extends TiledContentHandler implements Serializable {
	public static final long serialVersionUID = 1L;
	public static final String[] stringTable;
	public static int maxSize;
	public static transient String infoKey;
	public static transient String secondaryKey;
	public final Hashtable info;
	/**
	 * Transient, so it is not serialized and reads back as null after deserialization.
	 */
	public transient String defaultContentType;

	static {
		// decode the string constants
		String[] arr = new String[2];
		arr[0] = decodeChars(encodeChars(""));
		arr[1] = decodeChars(encodeChars(""));
		stringTable = arr;
		maxSize = 100000;
		infoKey = decodeChars(encodeChars(""));
		secondaryKey = decodeChars(encodeChars(""));
	}
	
	public ReferencePointContent(Location location) {
		super(location);
		info = new Hashtable();
		defaultContentType = stringTable[0];
		ContentType = defaultContentType;
	}
	
	/**
	 * Consumes the input list. Each round takes every remaining point in turn as a seed into the
	 * current cluster and moves its close neighbours to lPoints2, which becomes the next round's
	 * input. With numberOfClusters 2, after round one outCarpet has size 1, 2 == 1+1, so the
	 * leftovers become the second cluster. Values 0 or 1 never match, so rounds run until no
	 * points remain.
	 */
	private ArrayList clusterPoints(final ArrayList carpet, final int numberOfClusters) {
		getInfoValue(infoKey);
		float fDistCluster = 2f * Float.parseFloat("");
		List cluster = new ArrayList(1);
		List lPoints2 = new ArrayList(1);
		final ArrayList outCarpet = new ArrayList(1);
		List lPoints = carpet;
		String testStr;
		while (lPoints.size() > 0) {
			// every remaining point becomes a seed; its close neighbours are deferred to the next round
			while (lPoints.size() > 0) {
				Position3D pL = (Position3D) lPoints.get(0);
				cluster.add(pL);
				lPoints.remove(0);
				// Walks backwards so that remove(np) does not shift the indices still to be
				// visited.
				for (int np = lPoints.size() - 1; np >= 0; np--) {
					// The three sizes always sum to the point count at the start of the round,
					// since each point is in exactly one of the lists.
					testStr = ("" + lPoints.size() + " " + cluster.size() + " " + lPoints2.size()) + stringTable[1] + (lPoints.size() + cluster.size() + lPoints2.size());
					System.out.println(testStr);
					Position3D pX = (Position3D) lPoints.get(np);
					// Distance is measured in the x-y plane only; height difference is checked
					// separately against 3.
					double deltaX = Math.sqrt(Math.pow(pL.x - pX.x, 2.) + Math.pow(pL.y - pX.y, 2.));
					double deltaZ = Math.abs(pL.z - pX.z);
					if (deltaX < fDistCluster && deltaZ < 3.) {
						lPoints2.add(pX);
						lPoints.remove(np);
					}
				}
			}
			outCarpet.add(cluster);
			cluster = new ArrayList(1);
			if (numberOfClusters == outCarpet.size() + 1) {
				outCarpet.add(lPoints2);
				return outCarpet;
			}
			lPoints = lPoints2;
			lPoints2 = new ArrayList(1);
		}
		return outCarpet;
	}

	public static ArrayList clusterPointsFor(ReferencePointContent pRPContent, final ArrayList carpet, final int numberOfClusters) {
		return pRPContent.clusterPoints(carpet, numberOfClusters);
	}

	/**
	 * XORs each char in place with a key chosen by position modulo 5, so the argument array is
	 * changed, then returns the interned string.
	 */
	public static String decodeChars(char[] chars) {
		int cLen = chars.length; char zBase = 0x3c; char centr;
		for (int cPos = 0; cPos < cLen; cPos++) {
			zBase = 0x3c;
			switch (cPos % 5) {
			case 0:
				zBase = 116;
				break;
			case 1:
				zBase = 121;
				break;
			case 2:
				zBase = 0x24;
				break;
			case 3:
				zBase = 0x33;
				break;
			default:
				break;
			}
			centr = (char) (chars[cPos] ^ zBase);
			chars[cPos] = centr;
		}
		String out = new String(chars); out = out.intern();
		return out;
	}

	/**
	 * Only a one-character string is altered; any other length comes back as its plain characters.
	 */
	public static char[] encodeChars(String string) {
		char[] chars = string.toCharArray();
		int cLen = chars.length;
		char zBase = 0x3c;
		if (cLen == 1) {
			chars[0] = (char) (chars[0] ^ zBase);
		}
		return chars;
	}

	public String getInfoValue(final String string) {
		// Hashtable.get gives null for an absent key.
		return (String) info.get(string);
	}

	public void putInfo(String key, String value) {
		info.put(key, value);
	}

	@Override
	public void initialize(Location l, ContentCube oldHome) {
		super.initialize(l, oldHome);
	}

	@Override
	public void onRelease() {
		new LayeredCarpetBuilder(this).assignPoints();
	}
	
	/**
	 * Rebuilds points from the layers selected by percent. With 10 layers, lower 20 and upper 50:
	 * first = (int)(2.0+0.5)-1 = 1, last = (int)(5.0+0.5)-1 = 4, so layers 1..4 are used.
	 */
	@Override
	public Object transformValue(int forCheck, int safeDelta1, int safeDelta2,
			int lowerPercent, int upperPercent, Object cubeCell) {
		// Null or non-carpet cells are returned unchanged.
		if (cubeCell == null) return cubeCell;
		Layered_Carpet pLayeredCarpet;
		try {
			pLayeredCarpet = (Layered_Carpet) cubeCell;
		} catch (ClassCastException ex) {
			return cubeCell; 
		}
		// Cleared so points reflects only the selected range.
		pLayeredCarpet.points.clear();
		/*
		 * Ask how many layer there are.
		 */
		int layerNr_max = pLayeredCarpet.Layer.size();
		if (layerNr_max == 0) {
			return cubeCell;
		} 
		
		// upperPercent*layerNr_max is integer arithmetic before the float division.
		float lastLayerByPercent = upperPercent * layerNr_max / 100.0F;
		int lastLayerByIndex = (int)(lastLayerByPercent + 0.5f);
		
		float firstLayerByPercent = lowerPercent * layerNr_max / 100.0F;
		int firstLayerByIndex = (int)(firstLayerByPercent + 0.5f);
		firstLayerByIndex--;
		if (firstLayerByIndex < 0) {
			firstLayerByIndex = 0;
		}
		
		lastLayerByIndex--;
		if (lastLayerByIndex < 0) {
			lastLayerByIndex = 0;
		}
	    int firstIndex = -1;
	    int lastIndex = -1;
	    for (int layerNumber = firstLayerByIndex; layerNumber <= lastLayerByIndex && layerNumber < layerNr_max; layerNumber++) {
	    	ArrayList arrayList = (ArrayList) pLayeredCarpet.Layer.get(layerNumber);
	    	// A null layer is not loaded yet; firstIndex..lastIndex spans the missing ones.
	    	if (arrayList == null) {
	    		if (firstIndex == -1) {
	    			firstIndex = layerNumber;
	    		}
	    		lastIndex = layerNumber;
	    	} else {
	    		for (int p = 0; p < arrayList.size(); p++) {
	    			pLayeredCarpet.points.add((ReferencePoint) arrayList.get(p));
	    		}
	    	}
	    }
	    // load the missing layers and append them
		if ((lastIndex != -1) && (forCheck != -1)) {
			// Indices are turned back into percents: missing layers 1..3 of 10 give 20 and 40,
			// which the rounding above maps back to 1..3.
			Layered_Carpet pLayeredCarpet2 = (Layered_Carpet)loadCell(forCheck, safeDelta1, safeDelta2, (firstIndex + 1) * 100 / layerNr_max, (lastIndex + 1) * 100 / layerNr_max);
			for (int i = firstIndex; i <= lastIndex && i < layerNr_max; i++) {
				ArrayList arrayList = (ArrayList) pLayeredCarpet2.Layer.get(i);
				// Loaded layers are added at the end of Layer, growing it by
				// lastIndex-firstIndex+1 entries.
				pLayeredCarpet.Layer.add(arrayList);
				if (arrayList != null) {
					for (int p = 0; p < arrayList.size(); p++) {
						pLayeredCarpet.points.add((ReferencePoint) arrayList.get(p));
					}
				}
			}
		}
		return pLayeredCarpet; 
	}
}
