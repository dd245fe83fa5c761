/*
 * A serializable enumeration of ten feature kinds, each built once in static blocks with a label
 * drawn from a decoded string table. Each instance takes an ordinal from a shared counter as it is
 * constructed. readResolve swaps a deserialized object for the canonical instance at that ordinal,
 * so == comparisons still hold after a round trip. The label is transient, and only the ordinal
 * crosses the stream.
 */
package org.cyvadex.ios.nav.motion.classification;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class FeatureKind implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Each construction takes the next value. The textual order of the static blocks below fixes
     * the ordinals: kindA gets 0, kindB 1, and so on through kindJ at 9.
     */
    private static int nextOrdinal = 0;

    private static final String[] strings;
    static {
        // The blocks below pick label indices out of order; for example, kindB takes strings[3]
        // and kindE takes strings[1].
        strings = new String[10];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
    }
    
    public static final FeatureKind kindA;
    static {
    	kindA = new FeatureKind(strings[0]);
    }
    public static final FeatureKind kindB;
    static {
    	kindB = new FeatureKind(strings[3]);
    }
    public static final FeatureKind kindC;
    static {
    	kindC = new FeatureKind(strings[5]);
    }
    public static final FeatureKind kindD;
    static {
    	kindD = new FeatureKind(strings[7]);
    }
    public static final FeatureKind kindE;
    static {
    	kindE = new FeatureKind(strings[1]);
    }
    public static final FeatureKind kindF;
    static {
    	kindF = new FeatureKind(strings[9]);
    }
    public static final FeatureKind kindG;
    static {
    	kindG = new FeatureKind(strings[6]);
    }
    public static final FeatureKind kindH;
    static {
    	kindH = new FeatureKind(strings[8]);
    }
    public static final FeatureKind kindI;
    static {
    	kindI = new FeatureKind(strings[2]);
    }
    public static final FeatureKind kindJ;
    static {
    	kindJ = new FeatureKind(strings[4]);
    }
    
    
	/**
	 * Listed in ordinal order so that values[k.ordinalIndex] == k. It must come after all ten
	 * static blocks because it reads those fields.
	 */
	private static final FeatureKind[] values = new FeatureKind[]{
			kindA,kindB,kindC,kindD,kindE,kindF,kindG,kindH,kindI,kindJ};
	/**
	 * Returns the shared array itself, which FeatureClassifier iterates to register one evaluator
	 * per kind.
	 */
	public static FeatureKind[] values() {return values;}
    private final int ordinalIndex = nextOrdinal++;
    /**
     * Not serialized, so a freshly read object has a null label until readResolve replaces it with
     * the canonical instance.
     */
    private final transient String label;


    public FeatureKind(final String label) {
        this.label = label;
    }

    /**
     * Called by Java serialization after reading, so a round-tripped kindC is the same object as
     * kindC.
     */
    public Object readResolve() throws ObjectStreamException {
        return values[ordinalIndex];
    }

    public String toString() {
        return label;
    }

    // Strings are stored XOR-masked with a five-position repeating pattern.
    private static String decode(final String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // This mask has only three explicit cases, so positions 3 and 4 both take the default;
            // for example, index 8 gives 8 % 5 = 3, which falls to the default.
            chars[i] = (char) (chars[i] ^ mask(i % 5));
        }
        return new String(chars).intern();
    }

    private static int mask(final int position) {
        switch (position) {
        case 0: return 116;
        case 1: return 40;
        case 2: return 104;
        default: return 112;
        }
    }
    
    /**
     * Read by MotionClassifierService: a nonzero value adds a second error log when
     * configureFeatures fails.
     */
    public static int toggle;
}
