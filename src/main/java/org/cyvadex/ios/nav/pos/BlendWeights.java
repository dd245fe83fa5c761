package org.cyvadex.ios.nav.pos;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cyvadex.ios.common.TimeSequence;
import org.cyvadex.ios.common.TypedRecord;

/**
 * A set of fractional weights assigned to TypedRecords.
 */
public class BlendWeights implements Serializable {

	public static final long serialVersionUID = 1L;

	public transient long createdAt = TimeSequence.nextId();

	public BlendWeights() {

	}

	public BlendWeights(Map<TypedRecord, Float> map) {
		weights = map;
	}

	/**
	 * Given an array of weights, return a weighted sum of their values
	 * 
	 * @param bws
	 *            BlendWeights
	 * @param tl
	 *            the factor for each BlendWeights
	 * @return BlendWeights
	 */
	public static BlendWeights blend(BlendWeights[] bws, float[] tl) {
		// Some checks...
		if ((bws == null) || (tl == null) || (bws.length != tl.length)) {
			return null;
		}
		// We'll need a map...
		Map<TypedRecord, Float> results = new HashMap<TypedRecord, Float>();
		// Iterate thru Blend Weights...
		for (int i = 0; i < bws.length; i++) {
			// retrieve Blend Weight
			BlendWeights bw = bws[i];
			// Get the weights and their Keys (TypedRecord)...
			Map<TypedRecord, Float> weights = bw.getWeights();
			// No weights? Next...
			if (weights == null) {
				continue;
			}
			// Iterate thru all those Keys...
			for (Iterator<TypedRecord> j = weights.keySet().iterator(); j.hasNext();) {
				// A Key is a TypedRecord
				TypedRecord key = j.next();
				// The weight for this TypedRecord in our work so far...
				Float sofar = results.get(key);
				if (sofar == null) {
					// Haven't STARTED? Initialize with this weight...
					sofar = new Float(bws[i].getWeight(key) * tl[i]);
				} else {
					// Already have some weight, just add in more...
					sofar = new Float(sofar.floatValue() + bws[i].getWeight(key) * tl[i]);
				}
				// Reset the weight for this TypedRecord
				results.put(key, sofar);
			}
		}
		// Done! make a fresh BlendWeights object
		BlendWeights result = new BlendWeights(results);
		// Return the actual BLEND
		return result;
	}

	/**
	 * Return the weight for a given TypedRecord.
	 * 
	 * @param tr
	 *            TypedRecord
	 * @return float
	 */
	public synchronized float getWeight(TypedRecord tr) {
		float result = 0f;
		if (tr != null) {
			Float fw = weights.get(tr);
			if (fw != null) {
				result = fw.floatValue();
			}
		}
		return result;
	}

	/**
	 * @return long
	 */
	public long getCreatedAt() {
		return createdAt;
	}

	/**
	 * Assign a TypedRecord a weight. Null records and negative weights are ignored.
	 * 
	 * @param tr
	 *            TypedRecord
	 * @param weight
	 *            float
	 */
	public synchronized void setWeight(TypedRecord tr, float weight) {
		if ((tr == null) || (weight < 0)) {
			return;
		}
		weights.put(tr, weight);
	}

	/**
	 * The internal Map of TypedRecords and associated weights.
	 * 
	 * @return Map
	 */
	public synchronized Map<TypedRecord, Float> getWeights() {
		if (!weights.isEmpty()) {
			// SAFETY! - return a Map instance we can read without
			// fear of being modified
			Map<TypedRecord, Float> result = new HashMap<TypedRecord, Float>();
			result.putAll(weights);
			return result;
		} else {
			return null;
		}
	}

	/**
	 * @return int
	 */
  public int size() {
    return weights.size();
  }

  @Override
  public String toString() {
    if (weights.isEmpty()) {
      return "";
    }
    Set keys = weights.keySet();
    StringBuffer result = new StringBuffer(strings[1]);
    result.append(keys.size());
    for (Iterator i = keys.iterator(); i.hasNext();) {
      TypedRecord tr = (TypedRecord) i.next();
      float weight = weights.get(tr).floatValue();
      result.append(strings[0]);
      result.append(tr.getCode());
      result.append(strings[3]);
      result.append(tr.loadLong());
      result.append("");
      result.append(weight);
    }
    result.append(strings[2]);
    return result.toString();
  }

  public Map<TypedRecord, Float> weights = new HashMap<TypedRecord, Float>();

  public static final String[] strings;

  static {
    String[] values = new String[4];
    values[0] = decode("");
    values[1] = decode("");
    values[2] = decode("");
    values[3] = decode("");
    strings = values;
  }

  /**
   * XOR-decodes an embedded string.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 101;
        break;
      case 1:
        key = 90;
        break;
      case 2:
        key = 62;
        break;
      case 3:
        key = 25;
        break;
      default:
        key = 3;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}
