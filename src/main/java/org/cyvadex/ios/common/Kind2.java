/*
 * Type-safe enumeration of twenty-two fixed Kind2 constants. Each takes its label from an entry of
 * NAMES and its ordinal from the shared instances counter, in creation order. VALUES lists the
 * constants in that same order, so VALUES[k].ordinal equals k, and readResolve uses a deserialized
 * ordinal to return the canonical constant. Because deserialization maps back to the shared
 * instances, the identity-based equals and hashCode give the same answers across serialization.
 */
package org.cyvadex.ios.common;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class Kind2 implements Serializable {
  public static final long serialVersionUID = 1L;

  public static int instances;

  /**
   * NAMES must be filled before the constants below, because each constructor call reads its label
   * from it, and static initializers run in textual order.
   */
  public static final String[] NAMES = new String[] {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
  };

  public static final Kind2 VALUE_8 = new Kind2(NAMES[8]);

  public static final Kind2 VALUE_13 = new Kind2(NAMES[13]);

  public static final Kind2 VALUE_9 = new Kind2(NAMES[9]);

  public static final Kind2 VALUE_0 = new Kind2(NAMES[0]);

  public static final Kind2 VALUE_10 = new Kind2(NAMES[10]);

  public static final Kind2 VALUE_12 = new Kind2(NAMES[12]);

  public static final Kind2 VALUE_17 = new Kind2(NAMES[17]);

  public static final Kind2 VALUE_7 = new Kind2(NAMES[7]);

  public static final Kind2 VALUE_3 = new Kind2(NAMES[3]);

  public static final Kind2 VALUE_4 = new Kind2(NAMES[4]);

  public static final Kind2 VALUE_20 = new Kind2(NAMES[20]);

  public static final Kind2 VALUE_11 = new Kind2(NAMES[11]);

  public static final Kind2 VALUE_21 = new Kind2(NAMES[21]);

  public static final Kind2 VALUE_1 = new Kind2(NAMES[1]);

  public static final Kind2 VALUE_16 = new Kind2(NAMES[16]);

  public static final Kind2 VALUE_2 = new Kind2(NAMES[2]);

  public static final Kind2 VALUE_19 = new Kind2(NAMES[19]);

  public static final Kind2 VALUE_14 = new Kind2(NAMES[14]);

  public static final Kind2 VALUE_15 = new Kind2(NAMES[15]);

  public static final Kind2 VALUE_5 = new Kind2(NAMES[5]);

  public static final Kind2 VALUE_6 = new Kind2(NAMES[6]);

  public static final Kind2 VALUE_18 = new Kind2(NAMES[18]);

  // indexed by construction order, see readResolve
  public static final Kind2[] VALUES = new Kind2[] {
      Kind2.VALUE_8,
      Kind2.VALUE_13,
      Kind2.VALUE_9,
      Kind2.VALUE_0,
      Kind2.VALUE_10,
      Kind2.VALUE_12,
      Kind2.VALUE_17,
      Kind2.VALUE_7,
      Kind2.VALUE_3,
      Kind2.VALUE_4,
      Kind2.VALUE_20,
      Kind2.VALUE_11,
      Kind2.VALUE_21,
      Kind2.VALUE_1,
      Kind2.VALUE_16,
      Kind2.VALUE_2,
      Kind2.VALUE_19,
      Kind2.VALUE_14,
      Kind2.VALUE_15,
      Kind2.VALUE_5,
      Kind2.VALUE_6,
      Kind2.VALUE_18
  };

  /**
   * label is transient, so a freshly deserialized copy has a null label until readResolve swaps in
   * the constant.
   */
  public transient final String label;

  /**
   * The ordinal comes from the static counter at construction time, so the declaration order of
   * the VALUE_ fields fixes each ordinal, not their numeric suffix: VALUE_8 gets 0, VALUE_13 gets
   * 1 and VALUE_18 gets 21.
   */
  public final int ordinal = Kind2.instances++;

  public Kind2(String label) {
    this.label = label;
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * An ordinal outside 0 to 21, such as one from a Kind2 built later with the public constructor,
   * makes this index throw ArrayIndexOutOfBoundsException.
   */
  public Object readResolve() throws ObjectStreamException {
    return Kind2.VALUES[this.ordinal];
  }

  @Override
  public String toString() {
    return this.label;
  }

  // XORs each character with a repeating five-value key
  private static String decode(String encoded) {
    char[] in = encoded.toCharArray();
    for (int i = 0; in.length > i; ++i) {
      char c = in[i];
      in[i] = ((char)(c ^ ((i % 5) == 0 ? 1 : ((i % 5) == 1 ? 6 : ((i % 5) == 2 ? 82 : ((i % 5) == 3 ? 112 : 6))))));
    }
    return new String(in).intern();
  }
}
