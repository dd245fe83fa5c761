/*
 * Defines nine shared kind constants as a serializable type-safe enumeration. A static block
 * builds a nine-entry label table by XORing strings with a repeating five-value key, then
 * constructs the constants. Each constant takes the next number from a shared counter as its
 * ordinal. The constants are listed in all in construction order, so readResolve can map a
 * deserialized copy back to its shared constant by ordinal, which keeps identity-based equals
 * valid. STATION and CODED refer to the same objects as NOT_READY and UNSUPPORTED_MESSAGE.
 */
package org.cyvadex.ios.common;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Type-safe enumeration whose instances resolve to the shared constants when deserialized.
 */
public final class Kind3 implements Serializable {

    /**
     * Read and incremented by each constructor call; the value it holds at construction becomes
     * that instance's ordinal.
     */
    public static int instanceCount;

    public static final long serialVersionUID = 1L;

    /**
     * Nine labels, filled by the static block in index order 0 through 8 and then handed to the
     * constants.
     */
    public static final String[] names;

    public static final Kind3 NOT_READY;
    public static final Kind3 UNSUPPORTED_MESSAGE;
    public static final Kind3 UNCERTAIN;
    public static final Kind3 DISPUTED;
    public static final Kind3 FATAL;
    public static final Kind3 SUCCESS;
    public static final Kind3 ILLEGAL_START;
    public static final Kind3 ALREADY_RECEIVED;
    public static final Kind3 EXTERNAL_ERROR;

    /**
     * Constants in construction order, so each index equals that constant's ordinal; readResolve
     * depends on this.
     */
    public static final Kind3[] all;
    /** The kinds under the names some callers use. */
    public static final Kind3 variantA, variantB;
    /** The kinds of a station handle and of a record with a code (RecordParser, NavDataFormat, LoggingNavSink). */
    public static final Kind3 STATION, CODED;

    /**
     * Set before the constructor body runs: NOT_READY, built first, gets 0 and EXTERNAL_ERROR gets
     * 8, provided no other instance was created earlier.
     */
    public final int ordinal = Kind3.instanceCount++;
    /**
     * Transient, so it is not serialized; readResolve replaces a deserialized copy with the shared
     * constant that carries the label.
     */
    public final transient String label;

    static {
        int[] indexes;
        String[] words = new String[9];
        // State -1 marks the first pass; each pass stores one word at counter and then advances
        // both, e.g. state -1 writes words[0] and moves to state 0 with counter 1.
        int state = -1;
        int counter = 0;
        String value = "";
        for (; ; ) {
            indexes = new int[5];
            indexes[0] = 41;
            indexes[1] = 36;
            indexes[2] = 72;
            indexes[3] = 65;
            indexes[4] = 127;
            // Each character is XORed with indexes[i % 5], so the key repeats every five
            // characters: character 7 uses indexes[2], which is 72.
            char[] key = value.toCharArray();
            int size = key.length;
            for (int i = 0; size > i; i++) {
                char item = key[i];
                int index = indexes[i % 5];
                char ch = (char) (item ^ index);
                key[i] = ch;
            }
            String key2 = new String(key);
            String restricted = key2.intern();
            if (state != 0) {
                if (state != 1) {
                    if (state != 2) {
                        if (state != 3) {
                            if (state != 4) {
                                if (state != 5) {
                                    if (state != 6) {
                                        if (state != 7) {
                                            words[counter] = restricted;
                                            value = "";
                                            state = 0;
                                            counter = 1;
                                        } else {
                                            // The last pass, in state 7, writes words[8] and
                                            // leaves the loop with all nine slots set.
                                            words[counter] = restricted;
                                            break;
                                        }
                                    } else {
                                        words[counter] = restricted;
                                        value = "";
                                        state = 7;
                                        counter = 8;
                                    }
                                } else {
                                    words[counter] = restricted;
                                    value = "";
                                    state = 6;
                                    counter = 7;
                                }
                            } else {
                                words[counter] = restricted;
                                value = "";
                                state = 5;
                                counter = 6;
                            }
                        } else {
                            words[counter] = restricted;
                            value = "";
                            state = 4;
                            counter = 5;
                        }
                    } else {
                        words[counter] = restricted;
                        value = "";
                        state = 3;
                        counter = 4;
                    }
                } else {
                    words[counter] = restricted;
                    value = "";
                    state = 2;
                    counter = 3;
                }
            } else {
                words[counter] = restricted;
                value = "";
                state = 1;
                counter = 2;
            }
        }
        names = words;
        NOT_READY = new Kind3(names[7]);
        UNSUPPORTED_MESSAGE = new Kind3(names[2]);
        UNCERTAIN = new Kind3(names[3]);
        DISPUTED = new Kind3(names[6]);
        FATAL = new Kind3(names[4]);
        SUCCESS = new Kind3(names[8]);
        ILLEGAL_START = new Kind3(names[5]);
        ALREADY_RECEIVED = new Kind3(names[1]);
        EXTERNAL_ERROR = new Kind3(names[0]);
        // The aliases are the same objects, so identity comparison treats STATION as NOT_READY and
        // CODED as UNSUPPORTED_MESSAGE.
        variantA = NOT_READY;
        variantB = UNSUPPORTED_MESSAGE;
        STATION = variantA;
        CODED = variantB;
        all = new Kind3[]{NOT_READY, UNSUPPORTED_MESSAGE, UNCERTAIN, DISPUTED, FATAL, SUCCESS, ILLEGAL_START, ALREADY_RECEIVED, EXTERNAL_ERROR};
    }


    public Kind3(String label) {
        this.label = label;
    }

    public static Kind3[] values() {
        return all;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares by identity; this holds across serialization only because readResolve returns
        // the shared constant.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public Object readResolve()
            throws ObjectStreamException {
        // Looks up the shared constant by the serialized ordinal, e.g. ordinal 1 yields
        // UNSUPPORTED_MESSAGE.
        return all[ordinal];
    }

    @Override
    public String toString() {
        return label;
    }
}
